/*
 * Stores one start time as a long, keyed by a string id.
 */
package ir.brabetix.madyar.Entities.exam;

import com.raizlabs.android.dbflow.structure.BaseModel;

public class ExamStartTime extends BaseModel {
    public String id;
    public long startTime;
}
