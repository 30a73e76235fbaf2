/*
 * Builds a two-button reminder dialog from the rt_rm_ad layout, with the same pattern as the
 * three-button dialog but with no suggest choice. Each button dismisses the dialog and then calls
 * onRate or onLater on the listener. The dialog is returned unshown.
 */
package org.lanlelin.rating.prompt.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.lanlelin.rating.R;

public class RemindDialog {
	public interface RemindListener {
		void onRate();
		void onLater();
	}

	public static AlertDialog buildRemindDialog(Context ctx, final RemindListener listener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		View dialogView = LayoutInflater.from(ctx).inflate(R.layout.rt_rm_ad, null);
		builder.setView(dialogView);
		
		final AlertDialog dialog = builder.create();
		TextView btnOK = (TextView)dialogView.findViewById(R.id.tvAmazing);
		TextView btnNextTime = (TextView)dialogView.findViewById(R.id.tvNextTime);

		btnOK.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				listener.onRate();
			}
		});
		btnNextTime.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				listener.onLater();
			}
			
		});
		return dialog;
	}
	
}
