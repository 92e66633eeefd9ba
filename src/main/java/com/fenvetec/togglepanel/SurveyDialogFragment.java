package com.fenvetec.togglepanel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Dialog that shows the survey summary under a title the caller chooses; OK opens the survey
 * address in a viewer app, and Cancel just closes it. The title travels as a string resource id in
 * the fragment arguments.
 */
public class SurveyDialogFragment extends DialogFragment {

  public static SurveyDialogFragment newInstance(int title) {
    SurveyDialogFragment frag = new SurveyDialogFragment();
    Bundle args = new Bundle();
    args.putInt("title", title);
    // The title is kept in the arguments bundle rather than in a field, because the framework
    // restores arguments when it recreates the fragment, and onCreateDialog reads it back from
    // there.
    frag.setArguments(args);
    return frag;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return new AlertDialog.Builder(getActivity())
        .setTitle(getArguments().getInt("title"))
        .setMessage(R.string.prefSurveySummary)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Opens the survey the same way the prefSurvey preference does.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(getResources().getString(R.string.surveyURL)));
            startActivity(i);
          }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .create();
  }
}
