/*
 * Declares the app's HTTP endpoints for Retrofit, which builds the implementation at runtime. Each
 * method maps to a path relative to the base URL of the Retrofit instance, and each argument
 * becomes a URL query parameter, except in sendMessage, whose arguments are form fields in the
 * body. Every method returns an unexecuted Call that the caller runs with execute or enqueue. The
 * declared type parameter picks how the reply is decoded, and ResponseBody hands back the raw body
 * undecoded. Four methods carry an IgnoreToken header, and the rest are sent without it.
 */
package ir.brabetix.madyar.WebServices;

import ir.brabetix.madyar.Entities.Absence;
import ir.brabetix.madyar.Entities.Exam;
import ir.brabetix.madyar.Entities.ForgetPassword;
import ir.brabetix.madyar.Entities.Grade;
import ir.brabetix.madyar.Entities.LoginData;
import ir.brabetix.madyar.Entities.Message;
import ir.brabetix.madyar.Entities.News;
import ir.brabetix.madyar.Entities.Personnel;
import ir.brabetix.madyar.Entities.PhotoVideo;
import ir.brabetix.madyar.Entities.PrimaryInfo;
import ir.brabetix.madyar.Entities.User;
import ir.brabetix.madyar.Entities.UserPassData;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface MadyarAPI {
    /**
     * Adds the static header IgnoreToken: 1 to this request only. The same header is declared on
     * checkPassword, forgetPassword and getPrimaryInfo.
     */
    @Headers({"IgnoreToken: 1"})
    @GET("LoginAPI/CheckCell")
    Call<ResponseBody> checkPermission(@Query("CellPhone") String cellPhone);

    @Headers({"IgnoreToken: 1"})
    @GET("LoginAPI/CheckCell_Pass")
    Call<LoginData> checkPassword(@Query("UserID") String CellPhone,
                                  @Query("Password") String Pass,
                                  @Query("Version") String version);

    @GET("personnelAPI/GetPersonnel")
    Call<List<Personnel>> getPersonnel(@Query("ID") int ID);

    /**
     * MyFirebaseMessagingService.sendingTokenID calls this with the int user ID turned into a
     * string, the user's mobile number as ActivationCode and the new messaging token as TokenID.
     */
    @GET("LoginAPI/InsertCode")
    Call<String> insertCode(@Query("CurrentUserID") String currentUserID,
                            @Query("ActivationCode") String activationCode,
                            @Query("TokenID") String TokenID);

    @GET("LoginAPI/SetTokenID")
    Call<String> setTokenID(@Query("CurrentUserID") String currentUserID,
                            @Query("TokenID") String TokenID);

    @GET("UserAPI/GetUserData")
    Call<User> getStudentInfo(@Query("CurrentUserID") int CurrentUserID);

    @GET("LoginAPI/Exit")
    Call<String> exit(@Query("CurrentUserID") String CurrentUserID);

    @GET("NewsAPI/GetNews")
    Call<List<News>> getNews(@Query("UserID") int UserID, @Query("SearchString") String SearchString);

    @GET("NewsAPI/GetAppSlider")
    Call<List<PhotoVideo>> getAppSlider(@Query("UserID") int UserID);

    @GET("ScoreAPI/GetScores")
    Call<List<Grade>> getScore(@Query("UserID") int UserID);

    @GET("AppDataAPI/InsertAppRequest")
    Call<ResponseBody> sendRequest(@Query("Name") String Name,
                                   @Query("SchoolName") String SchoolName,
                                   @Query("City") String City,
                                   @Query("SchoolAddress") String SchoolAddress,
                                   @Query("Phone") String Phone,
                                   @Query("Mobile") String Mobile,
                                   @Query("Role") String Role);

    @GET("LoginAPI/UserPassChecker")
    Call<UserPassData> userPassChecker(@Query("username") String username, @Query("password") String password);

    /**
     * Retrofit turns the boolean into text with its string form, so parent is sent as true or
     * false.
     */
    @GET("SchoolAPI/GetSchoolData")
    Call<User> getUserData(@Query("UserID") int UserID,
                           @Query("parent") boolean parent);

    @GET("ContactAPI/SendMessage")
    Call<ResponseBody> sendProblem(@Query("UserID") int UserID,
                                   @Query("Content") String Content);

    @GET("LoginAPI/Change_Password")
    Call<String> changeSitePassword(@Query("CurrentUserID") String CurrentUserID,
                            @Query("OldPassword") String OldPassword,
                                    @Query("NewPassword") String NewPassword);

    @GET("LoginAPI/ChangeStudent_Password")
    Call<String> changeSiteStudentPassword(@Query("CurrentUserID") String CurrentUserID,
                                    @Query("NewPassword") String NewPassword);

    @FormUrlEncoded
    @POST("MessageAPI/PostMessage")
    Call<Message> sendMessage(@Field("id") int id, @Field("contactid") int contactid, @Field("message") String message);

    @GET("MessageAPI/GetConversation")
    Call<List<Message>> getConversationsList(@Query("id") int id);

    @GET("MessageAPI/GetMessages")
    Call<List<Message>> getConversation(@Query("id") int id, @Query("contactid") int contactid);

    @GET("AbsenceAPI/GetStudentAbsence")
    Call<List<Absence>> getAbsenceList(@Query("UserID") int UserID);

    @GET("AbsenceAPI/UpdateResponse")
    Call<ResponseBody> sendRes(@Query("UserID") int UserID, @Query("AbsenceID") int AbsenceID,
                               @Query("Response") String Response);

    @GET("MessageAPI/GetDeliveredCounter")
    Call<Integer> DeliveryCounter(@Query("id") int id, @Query("contactid") int contactid);

    @GET("OnlineExamapi/GetExams")
    Call<List<Exam>> getExam(@Query("UserID") int UserID);

    /**
     * Although this is a POST, the answers travel in the Json query parameter, so they are
     * URL-encoded into the request URL rather than placed in a body.
     */
    @POST("OnlineExamAPi/InsertAnswersJson")
    Call<ResponseBody> sendExamAnswers(@Query("UserID") int UserID,
                                       @Query("ExamID") int ExamID,
                                       @Query("Json") String Json);

    @GET("OnlineExamAPI/Finish")
    Call<ResponseBody> finishExam(@Query("UserID") int UserID, @Query("ExamID") int ExamID);

    @GET("LoginAPI/CheckPayStatus")
    Call<ResponseBody> checkPayStatus(@Query("UserID") int UserID);

    @GET("MessageAPI/MessageCounter")
    Call<User> getNotification(@Query("UserID") int UserID);

    @GET("OnlineExamAPI/GetQuestions")
    Call<List<Exam>> getQuestions(@Query("UserID") int UserID, @Query("ExamID") int ExamID);

    /**
     * The header is written without a space after the colon. Retrofit splits at the first colon
     * and trims the value, so this sends the same IgnoreToken header as the others. The query key
     * is spelled usename exactly.
     */
    @GET("home/forgetapi")
    @Headers("IgnoreToken:1")
    Call<ForgetPassword> forgetPassword(@Query("usename") String username);

    @GET("schoolapi/currenttime")
    Call<Long> getServerTimeStamp();

    @GET("AppDataAPI/GetAppData")
    @Headers({"IgnoreToken: 1"})
    Call<PrimaryInfo> getPrimaryInfo();
}
