/*
 * Record with an ID, a date string, the LateOrAbsence code, a description, a teacher name and a
 * Response text; Response is the one value with a setter.
 */
package ir.brabetix.madyar.Entities;

public class Absence {

    public int ID;
    public String Date;
    public int LateOrAbsence;
    public String Description;
    public String TeacherName;
    public String Response;

    public int getID() {
        return ID;
    }

    public String getDate() {
        return Date;
    }

    public int getLateOrAbsence() {
        return LateOrAbsence;
    }

    public String getDescription() {
        return Description;
    }

    public String getResponse() {
        return Response;
    }

    public void setResponse(String response) {
        Response = response;
    }

    /**
     * Returns TeacherName despite the generic getter name.
     */
    public String getName() {
        return TeacherName;
    }
}
