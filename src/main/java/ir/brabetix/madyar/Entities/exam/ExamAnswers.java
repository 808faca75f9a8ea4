/*
 * Persists one exam's answers for a user. The answers are kept as a JSON array of objects with ID
 * and Answer keys, and pictures are kept as ExamAnswersImage rows keyed by the same examId and
 * userId. Both ids must be set before setImagesData. Nothing is stored until save runs.
 */
package ir.brabetix.madyar.Entities.exam;

import com.esafirm.imagepicker.model.Image;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.BaseModel;

import ir.brabetix.madyar.Entities.Exam;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamAnswers extends BaseModel {
    public int examId;
    public int userId;
    public String answersJson = "";

    public List<ExamAnswersImage> images;

    /**
     * Copies examId and userId into each image at call time, so set both ids first; changing them
     * afterwards leaves the images keyed to the old values. Replaces any earlier list.
     */
    public void setImagesData(List<Image> images) {
        this.images = new ArrayList<>();
        for (Image image:images) {
            ExamAnswersImage img = new ExamAnswersImage();

            img.examId = this.examId;
            img.userId = this.userId;
            img.id = image.getId();
            img.name = image.getName();
            img.path = image.getPath();
            this.images.add(img);
        }
    }

    /**
     * Reloads images from the database by examId and userId and overwrites this.images, so images
     * given through setImagesData but not yet saved are dropped.
     */
    public List<Image> getImages() {
        this.images = SQLite.select().from(ExamAnswersImage.class)
                .where(ExamAnswersImage_Table.examId.eq(this.examId))
                .and(ExamAnswersImage_Table.userId.eq(this.userId))
                .queryList();

        List<Image> models = new ArrayList<>();
        for (ExamAnswersImage img:this.images) {
            models.add(new Image(img.id, img.name, img.path));
        }
        return models;
    }

    @Override
    public boolean save() {
        boolean result =  super.save();

        // Deletes every stored image for this examId and userId before re-inserting, so the stored
        // set always matches this.images. If images is null (a row loaded from the database and
        // never given images), the stored images are left as they are.
        if (this.images != null) {
            SQLite.delete().from(ExamAnswersImage.class)
                    .where(ExamAnswersImage_Table.examId.eq(this.examId))
                    .and(ExamAnswersImage_Table.userId.eq(this.userId))
                    .execute();

            for (ExamAnswersImage img:this.images) {
                img.save();
            }
        }
        return result;
    }

    /**
     * For each exam, scans the whole JSON array and applies the entry whose ID equals the exam's
     * ID; exams without a match keep their current answer. With answers [{ID 3, Answer b}] and
     * exams 3 and 5, only exam 3 becomes b. A JSON error, including the one the default empty
     * answersJson raises, ends the whole loop and leaves later exams untouched.
     */
    public void getAnswers(List<Exam> exams) {
        try {
            for(Exam ex : exams) {
                JSONArray array = new JSONArray(answersJson);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject answer = array.getJSONObject(i);
                    if(answer.getInt("ID") == ex.getID())
                        ex.setAnswer(answer.getString("Answer"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds answersJson from scratch in list order, discarding earlier answers; only the field
     * changes, so save is still needed to store it.
     */
    public void setAnswers(List<Exam> exams) {
        JSONArray array = new JSONArray();
        for(Exam ex : exams) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ID", ex.getID());
                jsonObject.put("Answer", ex.getAnswer());
                array.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        answersJson = array.toString();
    }
}
