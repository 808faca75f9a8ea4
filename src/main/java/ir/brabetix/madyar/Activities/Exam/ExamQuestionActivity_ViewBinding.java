/*
 * Binds views from a layout into the fields of ExamQuestionActivity: the answer box, the attach
 * button, the attachment badge and the answer title. It also wires the attach button to
 * onAttachClick through a debouncing click listener. The constructor performs the binding; unbind
 * clears every bound field and the listener, and can run only once.
 */
package ir.brabetix.madyar.Activities.Exam;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ir.brabetix.madyar.R;

public class ExamQuestionActivity_ViewBinding implements Unbinder {
    public ExamQuestionActivity target;

    /**
     * Keeps the attach view so unbind can remove its click listener.
     */
    public View view7f090132;

    public ExamQuestionActivity_ViewBinding(final ExamQuestionActivity target, View source) {
        this.target = target;

        // Each required lookup fails at construction if the view is missing or of another type, so
        // layout changes must keep these IDs and classes.
        target.descriptiveAnswerET = Utils.findRequiredViewAsType(source, R.id.examQuestions_descriptiveAnswer_et, "field 'descriptiveAnswerET'", EditText.class);
        view7f090132 = Utils.findRequiredView(source, R.id.exam_attach_fl, "field 'attachIB' and method 'onAttachClick'");
        target.attachIB = Utils.castView(view7f090132, R.id.exam_attach_fl, "field 'attachIB'", FrameLayout.class);
        view7f090132.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onAttachClick();
            }
        });
        target.attachBadgeContainerFL = Utils.findRequiredViewAsType(source, R.id.examQuestions_attachesBadge_fl, "field 'attachBadgeContainerFL'", FrameLayout.class);
        target.attachBadgeTV = Utils.findRequiredViewAsType(source, R.id.examQuestions_attachesBadge_tv, "field 'attachBadgeTV'", TextView.class);
        target.answerTitleLL = Utils.findRequiredViewAsType(source, R.id.examQuestions_answerTitle_ll, "field 'answerTitleLL'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        ExamQuestionActivity target = this.target;
        // A second unbind throws, because the first one already set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.descriptiveAnswerET = null;
        target.attachIB = null;
        target.attachBadgeContainerFL = null;
        target.attachBadgeTV = null;
        target.answerTitleLL = null;

        view7f090132.setOnClickListener(null);
        view7f090132 = null;
    }
}
