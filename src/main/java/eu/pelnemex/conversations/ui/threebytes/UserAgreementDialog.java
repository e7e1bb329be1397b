package eu.pelnemex.conversations.ui.threebytes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import tech.azhar.android.livetalk.R;

/**
 * Shows the user agreement with "Agree" and "Disagree" buttons that call the given listeners.
 */
public class UserAgreementDialog extends DialogFragment {

	private DialogInterface.OnClickListener positiveListener;
	private DialogInterface.OnClickListener negativeListener;

	/** Either listener may be null; the button then only closes the dialog. */
	public static UserAgreementDialog newInstance(DialogInterface.OnClickListener positive,
			DialogInterface.OnClickListener negative) {
		UserAgreementDialog dialog = new UserAgreementDialog();
		dialog.positiveListener = positive;
		dialog.negativeListener = negative;
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.user_agreement_text)
				.setPositiveButton("Agree", positiveListener)
				.setNegativeButton("Disagree", negativeListener)
				.create();
	}
}
