/*
 * Read-only record of one grade entry holding an ID, date, title, kind and exam text. Score and
 * Maximum are kept as strings, so any arithmetic must parse them first.
 */
package ir.brabetix.madyar.Entities;

public class Grade {

    public int ID;
    public String Date;
    public String Score;
    public String Maximum;
    public String Exam;
    public int Kind;
    public String Title;

    public int getID() {
        return ID;
    }

    public String getDate() {
        return Date;
    }

    public String getScore() {
        return Score;
    }

    public String getExam() {
        return Exam;
    }

    public int getKind() {
        return Kind;
    }

    public String getMaximum() {
        return Maximum;
    }

    public String getTitle() {
        return Title;
    }
}
