package ir.brabetix.madyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.esafirm.imagepicker.model.Image;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import ir.brabetix.madyar.Entities.Exam;
import ir.brabetix.madyar.Entities.exam.ExamAnswers;
import ir.brabetix.madyar.Entities.exam.ExamAnswers_Table;
import ir.brabetix.madyar.Entities.exam.ExamStartTime;
import ir.brabetix.madyar.Entities.exam.ExamStartTime_Table;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Saved exam answers in the database MainApplication opens, queried and deleted the way
 * ExamListAdapter and ExamQuestionActivity do.
 */
@RunWith(RobolectricTestRunner.class)
public class ExamAnswersStoreTest {

    private static ExamAnswers find(int examId, int userId) {
        return SQLite.select().
                from(ExamAnswers.class).
                where(ExamAnswers_Table.examId.eq(examId)).
                and(ExamAnswers_Table.userId.eq(userId)).
                querySingle();
    }

    private static Exam exam(int id, String answer) {
        Exam exam = new Exam();
        exam.ID = id;
        exam.setAnswer(answer);
        return exam;
    }

    @Test
    public void answersWithImagesAreSavedReadBackReplacedAndDeleted() {
        ExamAnswers answers = new ExamAnswers();
        answers.examId = 5;
        answers.userId = 12;
        answers.setAnswers(Arrays.asList(exam(1, "b"), exam(2, "d")));
        answers.setImagesData(Arrays.asList(new Image(1, "a.jpg", "/x/a.jpg"), new Image(2, "b.jpg", "/x/b.jpg")));
        answers.save();

        ExamAnswers stored = find(5, 12);
        List<Exam> exams = Arrays.asList(exam(1, ""), exam(2, ""));
        stored.getAnswers(exams);
        assertEquals("b", exams.get(0).getAnswer());
        assertEquals("d", exams.get(1).getAnswer());
        List<Image> images = stored.getImages();
        assertEquals(2, images.size());
        assertEquals("/x/b.jpg", images.get(images.get(0).getId() == 2 ? 0 : 1).getPath());
        assertNull(find(5, 13));

        // saving again keeps one row and exactly the new image list
        stored.setImagesData(Arrays.asList(new Image(3, "c.jpg", "/x/c.jpg")));
        stored.save();
        List<Image> replaced = find(5, 12).getImages();
        assertEquals(1, replaced.size());
        assertEquals("c.jpg", replaced.get(0).getName());

        SQLite.delete().
                from(ExamAnswers.class).
                where(ExamAnswers_Table.examId.eq(5)).
                and(ExamAnswers_Table.userId.eq(12)).execute();
        assertNull(find(5, 12));
    }

    @Test
    public void examEndTimeIsKeptPerUserAndExam() {
        ExamStartTime startTime = new ExamStartTime();
        startTime.id = "12" + "345";
        startTime.startTime = 1_800_000L;
        startTime.save();

        ExamStartTime stored = SQLite.select().from(ExamStartTime.class).where(ExamStartTime_Table.id.eq("12345")).querySingle();
        assertEquals(1_800_000L, stored.startTime);
        assertNull(SQLite.select().from(ExamStartTime.class).where(ExamStartTime_Table.id.eq("1234")).querySingle());

        SQLite.delete().from(ExamStartTime.class).where(ExamStartTime_Table.id.eq("12345")).execute();
        assertNull(SQLite.select().from(ExamStartTime.class).where(ExamStartTime_Table.id.eq("12345")).querySingle());
    }
}
