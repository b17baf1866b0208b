/*
 * Composes a talk from a required description and at most one optional image, picked from the
 * gallery and cropped. photoPath holds the current cropped file: a new crop replaces it and
 * deletes the old file, and onDestroy deletes whatever file remains. On submit the image, if any,
 * is uploaded first, and postTalk then sends the description with the returned URL, or with an
 * empty image string when there is no image.
 */
package com.ixlefen.meeting.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.dialog.MessageDialog;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.utils.FileUtils;
import com.ixlefen.meeting.utils.KeyboardUtils;
import com.ixlefen.meeting.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CreateTalkActivity extends BaseActivity
{
	private MyApplication app;

	private EditText descEdit;
	private ImageView uploadImage;

	private Uri galleryUri;
	private String photoPath = null;
	private String cropPath = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_talk);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		app = (MyApplication)getApplicationContext();

		initViews();
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return super.onSupportNavigateUp();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Hides the keyboard when a lifting or moving touch lands outside the focused EditText;
		// web view classes are left alone.
		View v = getCurrentFocus();
		if (v != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) &&
				v instanceof EditText &&
				!v.getClass().getName().startsWith("android.webkit.")) {
			int[] loc = new int[2];
			v.getLocationOnScreen(loc);

			// rawX + left - screen x gives the touch in v's parent coordinates. Example: v at
			// screen x 200 with left 30 and a touch at raw x 250 gives 80, which lies between left
			// and right, so the keyboard stays if y is also inside.
			float x = ev.getRawX() + v.getLeft() - loc[0];
			float y = ev.getRawY() + v.getTop() - loc[1];
			if (x < v.getLeft() || x > v.getRight()
					|| y < v.getTop() || y > v.getBottom()) {
				KeyboardUtils.hideKeyboard(this);
			}
		}
		// The event is always passed on to the normal dispatch.
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// super runs first for every result; only OK results for 100, 101 or the crop are handled
		// here.
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK) {
			switch (requestCode)
			{
				case 100:
				case 101:
					// Only gallery picks (101) update galleryUri; for 100 the crop starts from the
					// Uri already stored.
					if (requestCode == 101)
						galleryUri = data.getData();

					// Each crop writes to a new timestamped file, which becomes photoPath only
					// when the crop is done.
					cropPath = getExternalFilesDir(null).getPath() + "/tmp_" + System.currentTimeMillis() + ".jpg";
					Uri destination = Uri.fromFile(new File(cropPath));
					// No aspect ratio is fixed for this crop.
					CropImage.activity(galleryUri).setOutputUri(destination)
							.setGuidelines(CropImageView.Guidelines.ON)
							.start(CreateTalkActivity.this);
					break;
				// The crop has written cropPath: it replaces photoPath (whose file is deleted) and
				// is shown from the local file.
				case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
					FileUtils.deleteRecursive(photoPath);
					photoPath = cropPath;
					ImageLoader.getInstance().displayImage("file://"+photoPath, uploadImage);
					break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Deletes the cropped file when the activity is destroyed, whether or not it was posted.
		FileUtils.deleteRecursive(photoPath);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Exits directly only when there is no description and no image; otherwise a dialog asks
		// before finish.
		if (StringUtils.isEmpty(descEdit.getText().toString()) && StringUtils.isEmpty(photoPath)) {
			super.onBackPressed();
		}else{
			MessageDialog.createFromResIds(this, R.string.common_confirm_title, R.string.talk_delete_confirm,
					R.string.common_confirm_yes, R.string.common_confirm_no, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	private void postTalk(List<String> images) {
		// Joins the URLs with '#'; a single image gives just its URL, and a null or empty list
		// gives an empty string.
		String imagesUrl = "";
		if (images != null) {
			for (int i = 0; i < images.size(); i++) {
				if (imagesUrl.isEmpty())
					imagesUrl = images.get(i);
				else
					imagesUrl += "#" + images.get(i);
			}
		}

		// The second argument is always sent as an empty string.
		app.net.createTalk(this, app.myInfo.userId, "", imagesUrl, descEdit.getText().toString(),
				new Net.ResultCallback() {
					@Override
					public void onError(int code, String message) {
						// On error only the message is shown and the activity stays open for
						// another attempt.
						Toast.makeText(CreateTalkActivity.this, message, Toast.LENGTH_LONG).show();
					}

					@Override
					public void onResult(Net.ApiResult result) {
						Toast.makeText(CreateTalkActivity.this, R.string.talk_create_completed, Toast.LENGTH_SHORT).show();
						// The activity closes only after the server reports success.
						finish();
					}
				});
	}

	private void initViews() {
		descEdit = (EditText) findViewById(R.id.etDesc);
		uploadImage = (ImageView) findViewById(R.id.ivUpload);

		findViewById(R.id.btFromGallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickFromGallery();
			}
		});
	}

	public void onCreateBtn_Click(View view) {
		validateAndSubmit();
	}

	private void validateAndSubmit() {
		// The description is the only required field; the image is optional.
		if (StringUtils.isEmpty(descEdit.getText().toString())) {
			Toast.makeText(this, R.string.talk_empty_desc, Toast.LENGTH_SHORT).show();
			return;
		}

		final List<String> imageUrls = new ArrayList<>();
		List<String> localPaths = new ArrayList<>();
		// A null or empty photoPath means no image was cropped, so nothing is uploaded.
		if (!StringUtils.isEmpty(photoPath)) {
			localPaths.add(photoPath);
		}

		if (!localPaths.isEmpty()) {
			// postTalk runs only after the upload succeeds, with the returned URLs as its image
			// list.
			app.net.uploadFiles(this, 1, localPaths.toArray(new String[localPaths.size()]), new Net.ResultCallback() {
				@Override
				public void onError(int code, String message) {
					Toast.makeText(CreateTalkActivity.this, message, Toast.LENGTH_LONG).show();
				}

				@Override
				public void onResult(Net.ApiResult result) {
					Net.FileUploadResult uploadResult = (Net.FileUploadResult) result;
					imageUrls.addAll(uploadResult.fileUrls);
					postTalk(imageUrls);
				}
			});
		}else{
			postTalk(imageUrls);
		}
	}

	public void pickFromGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("vnd.android.cursor.dir/image");
		// Request code 101 sends the pick to the gallery branch of onActivityResult, which starts
		// the crop.
		startActivityForResult(intent, 101);
	}
}
