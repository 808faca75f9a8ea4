/*
 * Shows grades as rows with alternating background shades, a title, a date, an exam text and a
 * grade text. The grade text depends on the grade's kind. The grade list and context are static,
 * so creating a new adapter replaces them for every instance.
 */
package ir.brabetix.madyar.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.brabetix.madyar.Entities.Grade;
import ir.brabetix.madyar.R;

import java.util.List;

public class GradeRecyclerAdapter extends RecyclerView.Adapter<GradeRecyclerAdapter.ViewHolderGrade> {

    /**
     * Shared by all instances and replaced by each constructor call.
     */
    public static List<Grade> grades;
    public static Context ctx;

    public GradeRecyclerAdapter(List<Grade> gradeList, Context context) {
        grades = gradeList;
        ctx = context;
    }

    @NonNull
    @Override
    public ViewHolderGrade onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grade, parent, false);
        return new GradeRecyclerAdapter.ViewHolderGrade(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderGrade holder, int position) {
        Grade grade = grades.get(position);

        // Odd positions get the lighter shade and even positions the darker one, e.g. rows 0, 1
        // and 2 are dark, light, dark.
        if (position % 2 == 1)
            holder.grade_lay.setBackgroundColor(Color.parseColor("#F5F5F5"));
        else
            holder.grade_lay.setBackgroundColor(Color.parseColor("#EEEEEE"));

        // Kind 1 shows the score over the maximum, e.g. "17/20". Kind 0 maps scores "1", "2" and
        // "3" to text labels. Any other kind or score shows no grade text.
        holder.grade_tv.setText("");
        if (grade.getKind() == 1)
            holder.grade_tv.setText(grade.getScore() + "/" + grade.getMaximum());
        else if (grade.getKind() == 0) {
//ارزشیابی کمی -  grade.getKind()==1
            if (grade.getScore().equals("1"))
                holder.grade_tv.setText(R.string.notSatisfactory);
            else if (grade.getScore().equals("2"))
                holder.grade_tv.setText(R.string.good);
            else if (grade.getScore().equals("3"))
                holder.grade_tv.setText(R.string.excellent);
        }

        holder.title.setText(grade.getTitle());
        holder.date_tv.setText(grade.getDate());
        // kind_tv shows the grade's exam text, not its kind number.
        holder.kind_tv.setText(grade.getExam());


    }

    @Override
    public int getItemCount() {

        // A null list gives 0 rows.
        try {
            return grades.size();
        } catch (NullPointerException e) {
            return 0;
        }

    }

    /**
     * Looks up the row views once per inflated row.
     */
    public class ViewHolderGrade extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView grade_tv;
        public TextView date_tv;
        public LinearLayout grade_lay;
        public TextView kind_tv;


        public ViewHolderGrade(@NonNull View item) {
            super(item);

            grade_lay = item.findViewById(R.id.item_grade_lay_id);
            title = item.findViewById(R.id.titleExam_item_id);
            date_tv = item.findViewById(R.id.dateExam_item_id);
            grade_tv = item.findViewById(R.id.gradeExam_item_id);
            kind_tv = item.findViewById(R.id.kindExam_item_id);
        }
    }
}
