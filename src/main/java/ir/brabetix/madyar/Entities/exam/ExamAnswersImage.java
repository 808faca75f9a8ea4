/*
 * One stored answer image, tied to its answer record by examId and userId.
 */
package ir.brabetix.madyar.Entities.exam;

import com.raizlabs.android.dbflow.structure.BaseModel;

public class ExamAnswersImage extends BaseModel {
    public int examId;
    public int userId;
    public long id;
    public String name;
    public String path;
}
