/*
 * Builds a three-button rating dialog from the rt_normal layout. Each button first dismisses the
 * dialog and then calls its own PromptListener method: suggest, rate or later. The caller gets the
 * created dialog back and must show it itself.
 */
package org.lanlelin.rating.prompt.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.lanlelin.rating.R;

public class PromptDialog extends AlertDialog {
	protected PromptDialog() {
		super(null);
	}

	public static AlertDialog buildSuggestDialog(Context ctx, final PromptListener listener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		View dialogView = LayoutInflater.from(ctx).inflate(R.layout.rt_normal, null);
		builder.setView(dialogView);
		
		// The dialog is created before the click handlers so they can capture it and dismiss it.
		final AlertDialog dialog = builder.create();
		TextView btnSuggest = (TextView)dialogView.findViewById(R.id.tvSuggest);
		TextView btnOK = (TextView)dialogView.findViewById(R.id.tvAmazing);
		TextView btnNextTime = (TextView)dialogView.findViewById(R.id.tvNextTime);

		btnSuggest.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Dismissing first means the listener runs with the dialog already closed.
				dialog.dismiss();
				listener.onSuggest();
			}
		});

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
	
	
	public interface PromptListener {
		void onRate();

		void onSuggest();

		void onLater();

	}
}
