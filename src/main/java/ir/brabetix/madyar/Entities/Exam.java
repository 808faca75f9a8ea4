/*
 * Holds one exam item, read through getters, with setters only for StartTime, Status and Answer.
 * Its one computed value, getStartDateMillis, uses DateUtils to parse StartDate as a
 * Persian-calendar date and time and turns it into epoch milliseconds. It returns -1 when the text
 * is blank or cannot be parsed.
 */
package ir.brabetix.madyar.Entities;

import ir.brabetix.madyar.utils.DateUtils;

import saman.zamani.persiandate.PersianDate;

public class Exam {

    public int ID;
    public String StartDate;
    public String Deadline;
    public String Title;
    public boolean IsFinished;
    public String Option1;
    public String Option2;
    public String Option3;
    public String Option4;
    /**
     * Starts as an empty string rather than null, so getAnswer returns a non-null value until
     * something else is assigned.
     */
    public String Answer = "";
    public int GroupID;
    public int QuestionCounter;
    public int Status;
    public String Attachment0;
    public String Attachment1;
    public String Attachment2;
    public String Attachment3;
    public String Attachment4;
    public int Time;
    public String StartTime;
    public String ImageAddress;
    public int ImageorText;
    public int OriginalTime;
    public boolean BackAvoid;
    public boolean Random;

    public boolean isBackAvoid() {
        return BackAvoid;
    }

    public boolean isRandom() {
        return Random;
    }

    public int getTime() {
        return Time;
    }

    public String getStartTime() {
        return StartTime;
    }

    public void setStartTime(String startTime) {
        StartTime = startTime;
    }

    public String getImageAddress() {
        return ImageAddress;
    }

    public int getImageorText() {
        return ImageorText;
    }

    public int getID() {
        return ID;
    }

    public String getTitle() {
        return Title;
    }

    public int getStatus() {
        return Status;
    }

    public int getOriginalTime() {
        return OriginalTime;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public String getStartDate() {
        return StartDate;
    }

    public String getDeadline() {
        return Deadline;
    }

    public String getOption1() {
        return Option1;
    }

    public String getOption2() {
        return Option2;
    }

    public String getOption3() {
        return Option3;
    }

    public String getOption4() {
        return Option4;
    }

    public boolean isFinished() {
        return IsFinished;
    }

    public String getAnswer() {
        return Answer;
    }

    public void setAnswer(String answer) {
        Answer = answer;
    }

    public int getGroupID() {
        return GroupID;
    }

    public int getQuestionCounter() {
        return QuestionCounter;
    }

    public String getAttachment0() {
        return Attachment0;
    }

    public String getAttachment1() {
        return Attachment1;
    }

    public String getAttachment2() {
        return Attachment2;
    }

    public String getAttachment3() {
        return Attachment3;
    }

    public String getAttachment4() {
        return Attachment4;
    }

    public long getStartDateMillis() {
        // StartDate must not be null, since trim would throw; blank text such as "  " yields -1
        // without any parsing.
        if (StartDate.trim().isEmpty()) {
            return -1;
        }
        // The pattern reads text like 1399/07/15-08:30: year, month and day in the Persian
        // calendar, a dash, then 24-hour time.
        PersianDate persianDate = DateUtils.getPersianDateFromString(StartDate, "yyyy/MM/dd-HH:mm");
        // A null result from the parser is reported as -1, the same as blank input.
        if (persianDate == null) {
            return -1;
        }
        // toDate gives a java.util.Date, and getTime gives its milliseconds since the Unix epoch.
        return persianDate.toDate().getTime();
    }
}
