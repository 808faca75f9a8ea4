/*
 * Holds one signed-in user's profile, school settings and feature state as a flat set of public
 * fields with bean-style accessors. Nothing is computed: each getter returns its field and each
 * setter assigns it, so reading a field directly and calling its getter give the same value.
 * Setters exist only for some fields, mostly the numeric counters plus UserID, Password,
 * LoginStatus and FeaturedNews. Every other field can still be written directly because all fields
 * are public. Unassigned fields keep Java defaults: null strings, false flags and zero counters.
 */
package ir.brabetix.madyar.Entities;

public class User {
    /**
     * String settings for addresses and images; each stays null until something assigns it, so
     * readers should expect null.
     */
    public String BaseUrl;
    public String BaseUrlOnlineClass;
    public String BackgroundImage;
    public String SchoolName;
    public String Logo;
    public String Image;
    public String FullImage;

    /**
     * Boolean flags, one per named area; each starts false until assigned, and none in this group
     * has a setter.
     */
    public boolean Competition;
    public boolean Absences;
    public boolean DisciplineRecords;
    public boolean Calendars;
    public boolean Survey;
    public boolean Testimonials;
    public boolean OnlineClass;
    public boolean Report;

    /**
     * Integer counters, one per named area; they start at zero, and nothing here bounds or
     * validates them, so a negative value is stored as given.
     */
    public int ScoreCounter;
    public int ExamCounter;
    public int HomeworkCounter;
    public int InvoiceCounter;
    public int MessageCounter;
    public int NewsCounter;
    public int TestimonialCounter;
    public int CurriculumCounter;
    public int BuffetCounter;
    public int ReportCounter;
    public int Absence2Counter;
    public int CompetitionCounter;
    public int PollCounter;
    public int AbsenceCounter;
    public int GalleryCounter;
    public int WeekPlanCounter;
    public int QbankCounter;

    /**
     * Activation and ActivationStatus are separate fields with separate getters, so assigning one
     * leaves the other unchanged.
     */
    public boolean Activation;
    public boolean LoginStatus;
    public String FullName;
    public int Age;
    public String Username;
    public String Password;
    public String Phone;
    public String Mobile;
    public String Address;
    public String Stage;
    public String ClassNum;
    public String School;
    /**
     * UserID and RoleID are plain ints, zero until assigned; of the two, only UserID has a setter.
     */
    public int UserID;
    public boolean ActivationStatus;
    public int RoleID;
    public String Term;
    public int PlanID;
    public boolean QuestionBank;

    /**
     * Free-text strings; FeaturedNews has a setter, while AboutSchool has only a getter.
     */
    public String FeaturedNews;
    public String AboutSchool;

    /**
     * Second group of boolean flags, read through the is-prefixed getters below; none of them has
     * a setter.
     */
    public boolean Message;
    public boolean Grade;
    public boolean Financial;
    public boolean Gallery;
    public boolean Schedule;
    public boolean News;
    public boolean Buffet;
    public boolean Curriculum;
    public boolean SendMessage;
    public boolean OnlineExam;

    /**
     * Getters hand back the field itself with no copying or defaulting, so a null string reaches
     * the caller as null.
     */
    public String getBaseUrl() {
        return BaseUrl;
    }
    public String getBaseUrlOnlineClass() {
        return BaseUrlOnlineClass;
    }

    public String getBackgroundImage() {
        return BackgroundImage;
    }

    public boolean isCompetition() {
        return Competition;
    }

    public boolean isAbsences() {
        return Absences;
    }

    public boolean isDisciplineRecords() {
        return DisciplineRecords;
    }

    public boolean isCalendars() {
        return Calendars;
    }

    public boolean isSurvey() {
        return Survey;
    }

    public boolean isTestimonials() {
        return Testimonials;
    }

    public boolean isOnlineClass() {
        return OnlineClass;
    }

    public boolean isReport() {
        return Report;
    }

    public int getScoreCounter() {
        return ScoreCounter;
    }

    public int getExamCounter() {
        return ExamCounter;
    }

    /**
     * Counter setters store the given value unchecked; there is no increment helper, so callers
     * compute the new count themselves.
     */
    public void setExamCounter(int examCounter) {
        ExamCounter = examCounter;
    }

    public void setScoreCounter(int scoreCounter) {
        ScoreCounter = scoreCounter;
    }

    public int getHomeworkCounter() {
        return HomeworkCounter;
    }

    public void setHomeworkCounter(int homeworkCounter) {
        HomeworkCounter = homeworkCounter;
    }

    /**
     * Reads Activation only, which is distinct from ActivationStatus.
     */
    public boolean isActivation() {
        return Activation;
    }

    public String getTerm() {
        return Term;
    }

    public int getPlanID() {
        return PlanID;
    }

    public String getFullName() {
        return FullName;
    }

    public int getAge() {
        return Age;
    }

    public String getUsername() {
        return Username;
    }

    public boolean isQuestionBank() {
        return QuestionBank;
    }

    public boolean isSchedule() {
        return Schedule;
    }

    public String getPhone() {
        return Phone;
    }

    public String getMobile() {
        return Mobile;
    }

    public String getAddress() {
        return Address;
    }

    public String getImage() {
        return Image;
    }

    public String getFullImage() {
        return FullImage;
    }

    public String getStage() {
        return Stage;
    }

    public String getClassNum() {
        return ClassNum;
    }

    public String getSchool() {
        return School;
    }

    public int getUserID() {
        return UserID;
    }

    public void setUserID(int userID) {
        UserID = userID;
    }

    public int getRoleID() {
        return RoleID;
    }

    public boolean isActivationStatus() {
        return ActivationStatus;
    }

    public String getPassword() {
        return Password;
    }

    /**
     * Stores the string as given, and getPassword returns that same reference.
     */
    public void setPassword(String password) {
        Password = password;
    }

    public boolean isLoginStatus() {
        return LoginStatus;
    }

    public int getInvoiceCounter() {
        return InvoiceCounter;
    }

    public void setInvoiceCounter(int invoiceCounter) {
        InvoiceCounter = invoiceCounter;
    }

    /**
     * Assigns LoginStatus only; Activation and ActivationStatus are unaffected.
     */
    public void setLoginStatus(boolean loginStatus) {
        LoginStatus = loginStatus;
    }

    public String getFeaturedNews() {
        return FeaturedNews;
    }

    public void setFeaturedNews(String featuredNews) {
        FeaturedNews = featuredNews;
    }

    public int getMessageCounter() {
        return MessageCounter;
    }

    public void setMessageCounter(int messageCounter) {
        MessageCounter = messageCounter;
    }

    public int getNewsCounter() {
        return NewsCounter;
    }

    public int getTestimonialCounter() {
        return TestimonialCounter;
    }

    public int getCurriculumCounter() {
        return CurriculumCounter;
    }

    public int getBuffetCounter() {
        return BuffetCounter;
    }

    public int getReportCounter() {
        return ReportCounter;
    }

    public void setTestimonialCounter(int testimonialCounter) {
        TestimonialCounter = testimonialCounter;
    }

    /**
     * Absence2Counter is separate from AbsenceCounter and, unlike it, has no setter, so it changes
     * only through a direct field write.
     */
    public int getAbsence2Counter() {
        return Absence2Counter;
    }

    public void setCurriculumCounter(int curriculumCounter) {
        CurriculumCounter = curriculumCounter;
    }

    public void setBuffetCounter(int buffetCounter) {
        BuffetCounter = buffetCounter;
    }

    public void setReportCounter(int reportCounter) {
        ReportCounter = reportCounter;
    }

    public int getCompetitionCounter() {
        return CompetitionCounter;
    }

    public void setCompetitionCounter(int competitionCounter) {
        CompetitionCounter = competitionCounter;
    }

    public int getPollCounter() {
        return PollCounter;
    }

    public void setPollCounter(int pollCounter) {
        PollCounter = pollCounter;
    }

    public int getAbsenceCounter() {
        return AbsenceCounter;
    }

    public void setAbsenceCounter(int absenceCounter) {
        AbsenceCounter = absenceCounter;
    }

    public void setNewsCounter(int newsCounter) {
        NewsCounter = newsCounter;
    }

    public String getAboutSchool() {
        return AboutSchool;
    }

    public String getSchoolName() {
        return SchoolName;
    }

    public boolean isMessage() {
        return Message;
    }

    public boolean isGrade() {
        return Grade;
    }

    public boolean isOnlineExam() {
        return OnlineExam;
    }

    public boolean isGallery() {
        return Gallery;
    }

    public boolean isNews() {
        return News;
    }

    public boolean isFinancial() {
        return Financial;
    }

    public boolean isBuffet() {
        return Buffet;
    }

    public boolean isCurriculum() {
        return Curriculum;
    }

    public boolean isSendMessage() {
        return SendMessage;
    }

    public String getLogo() {
        return Logo;
    }

    public int getGalleryCounter() {
        return GalleryCounter;
    }

    public void setGalleryCounter(int galleryCounter) {
        GalleryCounter = galleryCounter;
    }

    public int getWeekPlanCounter() {
        return WeekPlanCounter;
    }

    public void setWeekPlanCounter(int weekPlanCounter) {
        WeekPlanCounter = weekPlanCounter;
    }

    /**
     * QbankCounter is an int counter separate from the QuestionBank flag; setting one does not
     * change the other.
     */
    public int getQbankCounter() {
        return QbankCounter;
    }

    public void setQbankCounter(int qbankCounter) {
        QbankCounter = qbankCounter;
    }
}
