/*
 * Shows a native-requested message on the display given at construction. With no first button
 * label it is a long toast; otherwise it is a dialog with the text and up to three stacked
 * buttons, and the third appears only if the second does. A click records that button's index and
 * dismisses the dialog. done() reports the choice, and hide() clears it and closes the dialog.
 */
package hr.zalritro.arthur.common;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import hr.zalritro.arthur.common.carlink.CarLinks;

@SuppressWarnings("unused")
public class NativePopup {
	/**
	 * -1 means no button has been chosen.
	 */
	private int mSelected = -1;
	private Dialog mDialog;
	private long mDisplayId;
	public NativePopup(long displayId) {mDisplayId = displayId;}
	private static boolean empty(String s) {return s == null || s.length() == 0;}
	@SuppressWarnings("unused")
	public int done()
	{
		// Maps the choice to 1–3 with 0 for none: the second button gives 2, and no click gives 0.
		return mSelected + 1;
	}
	public void hide()
	{
		mSelected = -1;
		if (mDialog != null) {
			// Any exception from dismiss() is ignored, and the field is cleared either way.
			try {
				mDialog.dismiss();
			} catch (Exception x) {
			}
		}
		mDialog = null;
	}

	public void show(String title, String text, String b0, String b1, String b2)
	{
		Context ctx = ScreenData.getContext(mDisplayId);
		if (NativePopup.empty(b0)) {
			Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
		} else {
			mDialog = new Dialog(ctx); mDialog.setTitle(title);
			LinearLayout lay = new LinearLayout(ctx); lay.setOrientation(LinearLayout.VERTICAL);
			lay.setPadding(5, 5, 5, 5);
			TextView message = new TextView(ctx); message.setText(text); message.setPadding(10, 0, 10, 20);
			lay.addView(message);
			Button btn = new Button(ctx); btn.setText(b0);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSelected = 0;
					mDialog.dismiss();
				}
			});
			lay.addView(btn);
			if (!NativePopup.empty(b1)) {
				btn = new Button(ctx); btn.setText(b1);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mSelected = 1;
						mDialog.dismiss();
					}
				});
				lay.addView(btn);
				if (!NativePopup.empty(b2)) {
					btn = new Button(ctx); btn.setText(b2);
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mSelected = 2;
							mDialog.dismiss();
						}
					});
					lay.addView(btn);
				}
			}
			mDialog.setContentView(lay);
			// The dialog is handed to CarLinks before it is shown.
			CarLinks.getInstance().registerDialog(mDialog);
			mDialog.show();
		}
	}

}
