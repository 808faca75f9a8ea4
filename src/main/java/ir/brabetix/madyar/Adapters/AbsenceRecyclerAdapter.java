/*
 * Shows each absence or late record in a list row and lets the user write a reply to it in a
 * dialog. onBindViewHolder fills a row from the shared absences list and wires its reply area.
 * Saving the dialog calls the static sendRes, which posts the trimmed reply and, on success,
 * stores the reply on the record at the bound position and shows a toast.
 */
package ir.brabetix.madyar.Adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import ir.brabetix.madyar.Activities.StartActivity;
import ir.brabetix.madyar.Base.APIView;
import ir.brabetix.madyar.Entities.Absence;
import ir.brabetix.madyar.R;
import ir.brabetix.madyar.WebServices.Base.APICallback;
import ir.brabetix.madyar.WebServices.Base.APIHelper;

import java.util.List;

import okhttp3.ResponseBody;

/**
 * Lists absence and late records. ctx and absences are static so that the static sendRes can reach
 * them; constructing a new adapter replaces them for every instance.
 */
public class AbsenceRecyclerAdapter extends RecyclerView.Adapter<AbsenceRecyclerAdapter.ViewHolderAbsence> {

    public static Context ctx;
    public static List<Absence> absences;

    public AbsenceRecyclerAdapter(List<Absence> myDataset, Context ctx) {
        this.absences = myDataset;
        this.ctx = ctx;
    }

    @Override
    public ViewHolderAbsence onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_absence_recycler, parent, false);
        return new ViewHolderAbsence(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolderAbsence holder, final int position) {

        final Absence absence = absences.get(position);
        // A value of 1 marks an absence with the accent tint, and 0 marks a delay with the alert
        // tint.
        if (absence.getLateOrAbsence() == 1) {
            holder.title.setText(R.string.absence);
            holder.icon_iv.setColorFilter(ContextCompat.getColor(ctx, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        } else if (absence.getLateOrAbsence() == 0) {
            holder.title.setText(R.string.delay);
            holder.icon_iv.setColorFilter(ContextCompat.getColor(ctx, R.color.alert), PorterDuff.Mode.SRC_IN);
        }
        holder.date_tv.setText(absence.getDate());
        holder.teacherName_tv.setText(absence.getName());
        // The description block shows only for non-empty text; both null and an empty string hide
        // it, and visibility is set on every bind because holders are reused.
        if (absence.getDescription() == null) {
            holder.description_lay.setVisibility(View.GONE);
        } else {
            if (absence.getDescription().length() > 0) {
                holder.description_tv.setText(absence.getDescription());
                holder.description_lay.setVisibility(View.VISIBLE);
            } else {
                holder.description_lay.setVisibility(View.GONE);
            }
        }

        holder.reply_lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx, R.style.MyDialogTheme);
                alertDialog.setMessage(R.string.response);
                final EditText input = new EditText(ctx);
                alertDialog.setView(input);
                // The input starts with any existing reply, and the cursor moves to its end only
                // when that reply is not null.
                input.setText(absence.getResponse());
                if (absence.getResponse() != null)
                    input.setSelection(absence.getResponse().length());

                input.setTextColor(Color.parseColor("#424242"));

                // Save sends the record ID, the logged-in user's ID from StartActivity.USER and
                // the typed text.
                alertDialog.setPositiveButton(ctx.getString(R.string.save),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // position is fixed when the row is bound, and the record is
                                // looked up in absences only when Save is pressed.
                                sendRes(absences.get(position).getID(), StartActivity.USER.getUserID(), input.getText().toString(), position);

                            }
                        });

                // Close has an empty handler, so it only dismisses the dialog.
                alertDialog.setNegativeButton(ctx.getString(R.string.closee),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                alertDialog.show();

            }
        });


    }

    @Override
    public int getItemCount() {
        // A null absences list makes size() throw, and the catch reports zero rows instead.
        try {
            return absences.size();
        } catch (NullPointerException e) {
            return 0;
        }
    }

    /**
     * Caches the row's views, looked up once per inflated row, so binding does not search the
     * layout again.
     */
    public class ViewHolderAbsence extends RecyclerView.ViewHolder {

        public TextView title, date_tv, description_tv, teacherName_tv;
        public LinearLayout description_lay, absenceItem_lay_id, reply_lay;
        public ImageView icon_iv;

        public ViewHolderAbsence(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.absenceTitle_tv_id);
            date_tv = itemView.findViewById(R.id.absenceDate_item_tv_id);
            description_tv = itemView.findViewById(R.id.absenceDes_item_tv_id);
            icon_iv = itemView.findViewById(R.id.absence_ic_id);
            description_lay = itemView.findViewById(R.id.description_lay_id);
            absenceItem_lay_id = itemView.findViewById(R.id.absenceItem_lay_id);
            reply_lay = itemView.findViewById(R.id.reply_lay_id);
            teacherName_tv = itemView.findViewById(R.id.teacherName_tv_id);
        }
    }

    public static void sendRes(int absenceID, int userID, String response, final int position) {

        // ctx is cast to APIView for the callback, so the context given to the constructor must
        // implement APIView or this throws ClassCastException. The server gets the trimmed text
        // while the untrimmed text is stored locally: "  yes " is sent as "yes" but saved on the
        // record as "  yes ".
        APIHelper.getMadyarApi().sendRes(userID, absenceID, response.trim())
                .enqueue(new APICallback<ResponseBody, APIView>((APIView) ctx) {
                    @Override
                    public void onSuccessfulResponse(ResponseBody body) {
                        // position is the one captured at bind time, so the reply goes on whatever
                        // record sits at that index when the response arrives.
                        absences.get(position).setResponse(response);

                        Toast.makeText(ctx.getApplicationContext(), ctx.getString(R.string.saved), Toast.LENGTH_SHORT).show();


                    }
                });


    }

}
