/*
 * Keeps an offset between the server clock and SystemClock.elapsedRealtime, fetched once by
 * initialize, so getCurrentTime gives server-based time without further calls. elapsedRealtime
 * counts from boot and does not change when the device clock is changed.
 */
package ir.brabetix.madyar.Entities;

import android.os.SystemClock;

import ir.brabetix.madyar.Activities.Exam.ExamQuestionActivity;
import ir.brabetix.madyar.WebServices.Base.APICallback;
import ir.brabetix.madyar.WebServices.Base.APIHelper;

import retrofit2.Call;

public class MadyarTime {

    /**
     * Stays -1 until initialize succeeds, so getCurrentTime before then returns only the time
     * since boot minus 1 ms.
     */
    public static long BootTimeDiff = -1;

    public static void initialize(final InitializeListener listener) {
        APIHelper.getMadyarApi().getServerTimeStamp().enqueue(new APICallback<Long, ExamQuestionActivity>(null) {
            @Override
            public void onSuccessfulResponse(Long response) {
                // shifts the server timestamp back by 3.5 hours
                BootTimeDiff = response - SystemClock.elapsedRealtime() - 12600000L;
                listener.onSuccess();
            }

            @Override
            public void onFailure(Call<Long> call, Throwable t) {
                super.onFailure(call, t);
                listener.onFailure(t);
            }
        });
    }

    public interface InitializeListener {
        void onSuccess();

        void onFailure(Throwable t);
    }


    /**
     * Server time in the unit of milliseconds.
     */
    public static long getCurrentTime() {
        return BootTimeDiff + SystemClock.elapsedRealtime();
    }
}
