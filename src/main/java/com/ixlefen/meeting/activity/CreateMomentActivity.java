/*
 * Builds a new moment or edits an existing one: a category chosen from a dialog, a title, a
 * description and up to six images, each taken by camera or picked from the gallery and then
 * cropped to 7:5. Three lists track the images: imageTypes and imagePaths hold one entry per
 * image, marking a server URL (0) or a local crop file (1), while displayPaths holds the same
 * images plus a trailing empty entry for the add button shown by MomentImageAdapter. On submit,
 * local files are uploaded first, their returned URLs are added after the existing ones, and
 * postMoment creates a new moment or updates the one passed in the intent.
 */
package com.ixlefen.meeting.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.adapter.MomentImageAdapter;
import com.ixlefen.meeting.data.MomentInfo;
import com.ixlefen.meeting.dialog.MessageDialog;
import com.ixlefen.meeting.dialog.PhotoSelectDialog;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.utils.FileUtils;
import com.ixlefen.meeting.utils.KeyboardUtils;
import com.ixlefen.meeting.utils.StringUtils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class CreateMomentActivity extends BaseActivity
{
	/**
	 * Requested under request code 1 before the camera opens.
	 */
	private static final String kCameraPermissions[] = { Manifest.permission.CAMERA };
	private MyApplication app;

	private Uri photoUri;
	private final int mode = 1;
	private String capturePath = null;

	private List<Integer> imageTypes = null;  /// 0: url, 1: local path
	private ArrayList<String> imagePaths = null;  /// image urls and local paths
	private ArrayList<String> displayPaths = null;  /// image display paths
	/**
	 * Non-null when an existing moment arrives as the moment_info extra; it switches postMoment to
	 * an update and lets back exit without a confirmation.
	 */
	private MomentInfo moment;

	private TextView categoryView;
	private EditText titleEdit;
	private EditText descEdit;
	private RecyclerView imageList;
	private MomentImageAdapter imageAdapter;

	MomentImageAdapter.OnImageActionListener imageListener = new MomentImageAdapter.OnImageActionListener() {
		@Override
		public void onImageClicked(String imagePath) {
			// imageTypes counts only real images, not the add-button entry, so a seventh image is
			// refused with a toast.
			if (imageTypes.size() >= 6) {
				Toast.makeText(CreateMomentActivity.this, R.string.moment_upload_image_limit, Toast.LENGTH_SHORT).show();
			}else{
				showPhotoPicker();
			}
		}

		@Override
		public void onImageDeleted(final int position) {
			MessageDialog.createFromResIds(CreateMomentActivity.this, R.string.moment_image_delete_title,
					R.string.moment_image_delete_desc, R.string.moment_image_delete_yes, R.string.moment_image_delete_no,
					new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only local crop files (type 1) are deleted from disk; server URLs are just
					// dropped from the lists. The adapter position indexes imagePaths and
					// imageTypes directly, which works because the add-button entry sits after all
					// images.
					if (imageTypes.get(position) == 1)
						FileUtils.deleteRecursive(imagePaths.get(position));

					// All three lists lose the same index, which keeps them aligned.
					imageAdapter.removeImage(position);
					imagePaths.remove(position);
					imageTypes.remove(position);
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_moment);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		app = (MyApplication)getApplicationContext();
		// moment stays null when the extra is absent, which means create mode.
		if (getIntent() != null)
			moment = (MomentInfo) getIntent().getSerializableExtra("moment_info");

		initViews();
		initData();
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return super.onSupportNavigateUp();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Hides the soft keyboard when a lifting or moving touch lands outside the focused
		// EditText; web view classes are left alone.
		View v = getCurrentFocus();
		if (v != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) &&
				v instanceof EditText &&
				!v.getClass().getName().startsWith("android.webkit.")) {
			int[] loc = new int[2];
			v.getLocationOnScreen(loc);

			// Converts the screen coordinate into v's parent coordinates so it can be compared
			// with getLeft and getRight. Example: v at screen x 100 with left 20 and a touch at
			// raw x 50 gives 50 + 20 - 100 = -30, which is below 20, so the keyboard hides.
			float x = ev.getRawX() + v.getLeft() - loc[0];
			float y = ev.getRawY() + v.getTop() - loc[1];
			if (x < v.getLeft() || x > v.getRight()
					|| y < v.getTop() || y > v.getBottom()) {
				KeyboardUtils.hideKeyboard(this);
			}
		}
		// The event is always passed on, so the touched view still receives it.
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled or failed results skip the switch and reach the final super call.
		if(resultCode == Activity.RESULT_OK) {
			switch (requestCode)
			{
				case 100:
				case 101:
					// Gallery picks (101) carry the image Uri in the result intent; for camera
					// shots (100) the code reads the photoUri that takePhoto stored as the capture
					// output.
					if (requestCode == 101)
						photoUri = data.getData();

					// Each crop target is a new timestamped file in app-specific external storage;
					// capturePath holds it until the crop result arrives.
					capturePath = getExternalFilesDir(null).getPath() + "/tmp_" +
							System.currentTimeMillis()+".jpg";
					Uri destination = Uri.fromFile(new File(capturePath));
					CropImage.activity(photoUri).setOutputUri(destination)
							.setAspectRatio(7, 5)
							.setGuidelines(CropImageView.Guidelines.ON)
							.start(this);
					break;
				case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
					// idx equals the image count, one less than the size of displayPaths, so the
					// new display entry goes just before the trailing add-button entry. Example:
					// with two images displayPaths has size 3, and inserting at 2 keeps the empty
					// entry last.
					int idx = imagePaths.size();
					imageTypes.add(1);
					imagePaths.add(idx, capturePath);
					displayPaths.add(idx, "file://"+capturePath);
					imageAdapter.notifyDataSetChanged();
					// Returns rather than breaks, so the final super call is skipped; default also
					// returns after its own super call so super runs only once.
					return;
				default:
					super.onActivityResult(requestCode, resultCode, data);
					return;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Deletes the file named by the latest capturePath, the last crop target that was chosen.
		FileUtils.deleteRecursive(capturePath);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// && binds tighter than ||, so editing an existing moment always exits at once; a new
		// moment exits at once only when title, description and images are all empty, and
		// otherwise a dialog asks before finish.
		if (moment != null || StringUtils.isEmpty(titleEdit.getText().toString()) &&
				StringUtils.isEmpty(descEdit.getText().toString()) && imagePaths.size() <= 0) {
			super.onBackPressed();
		}else{
			MessageDialog.create(this, getString(R.string.common_confirm_title),
					getString(R.string.moment_delete_confirm),
					getString(R.string.common_confirm_yes),
					getString(R.string.common_confirm_no), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	private void postMoment(List<String> images) {
		// Joins the URLs with '#': ["a", "b"] becomes "a#b", and a null or empty list gives an
		// empty string.
		String imagesUrl = "";
		if (images != null) {
			for (int i = 0; i < images.size(); i++) {
				if (imagesUrl.isEmpty())
					imagesUrl = images.get(i);
				else
					imagesUrl += "#" + images.get(i);
			}
		}

		if (moment == null) {
			// The category id is the tag that initData or showCategoryDialog set together with the
			// label text.
			app.net.createMoment(this, app.myInfo.userId, (int)categoryView.getTag(),
					titleEdit.getText().toString(), imagesUrl, descEdit.getText().toString(),
					new Net.ResultCallback() {
						@Override
						public void onError(int code, String message) {
							// On error only the message is shown and the activity stays open, so
							// the user can submit again.
							Toast.makeText(CreateMomentActivity.this, message, Toast.LENGTH_LONG).show();
						}

						@Override
						public void onResult(Net.ApiResult result) {
							Toast.makeText(CreateMomentActivity.this, R.string.moment_create_completed, Toast.LENGTH_SHORT).show();
							// The activity closes only after the server reports success.
							finish();
						}
					});
		}else{
			app.net.updateMoment(this, app.myInfo.userId, moment.id, (int)categoryView.getTag(),
					titleEdit.getText().toString(), imagesUrl, descEdit.getText().toString(),
					new Net.ResultCallback() {
						@Override
						public void onError(int code, String message) {
							Toast.makeText(CreateMomentActivity.this, message, Toast.LENGTH_LONG).show();
						}

						@Override
						public void onResult(Net.ApiResult result) {
							Toast.makeText(CreateMomentActivity.this, R.string.moment_edit_completed, Toast.LENGTH_SHORT).show();
							finish();
						}
					});
		}
	}

	private void initViews() {
		categoryView = (TextView) findViewById(R.id.tvCategory);
		categoryView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCategoryDialog();
			}
		});
		titleEdit = (EditText) findViewById(R.id.etTitle);
		descEdit = (EditText) findViewById(R.id.etDesc);

		imageList = (RecyclerView) findViewById(R.id.list);
		imageList.setHasFixedSize(true);
		// Images scroll in a single horizontal row.
		imageList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
	}

	private void initData() {
		imageTypes = new ArrayList<>();
		displayPaths = new ArrayList<>();
		imagePaths = new ArrayList<>();

		if (moment != null) {
			String category[] = getResources().getStringArray(R.array.moment_category);
			// The stored category number indexes the moment_category array directly and is also
			// kept as the tag.
			categoryView.setText(category[moment.category]);
			categoryView.setTag(moment.category);
			titleEdit.setText(moment.title);
			descEdit.setText(moment.desc);

			// Existing images are server URLs, so each one is added with type 0 and the same
			// string is used for display.
			for (String url : moment.imageUrls) {
				displayPaths.add(url);
				imagePaths.add(url);
				imageTypes.add(0);
			}
		}

		/// Handle photo add button
		displayPaths.add("");

		// The adapter is given displayPaths, which holds one more entry than the two image lists.
		imageAdapter = new MomentImageAdapter(displayPaths, imageListener);
		imageList.setAdapter(imageAdapter);
	}

	private void showCategoryDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.moment_select_category);

		final String category[] = getResources().getStringArray(R.array.moment_category);
		builder.setItems(category, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				categoryView.setText(category[which]);
				// The chosen index becomes the tag that postMoment sends as the category id.
				categoryView.setTag(which);
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.show();
	}

	private void showPhotoPicker() {
		PhotoSelectDialog.show(this, true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The camera button goes through the permission check; any other view from the
				// dialog opens the gallery.
				if (v.getId() == R.id.btCamera)
					checkCameraPermissions();
				else
					pickFromGallery();
			}
		});
	}

	public void onCreateBtn_Click(View view) {
		validateAndSubmit();
	}

	private void validateAndSubmit() {
		if (StringUtils.isEmpty(categoryView.getText().toString())) {
			Toast.makeText(this, R.string.moment_empty_category, Toast.LENGTH_SHORT).show();
			return;
		}
		if (StringUtils.isEmpty(titleEdit.getText().toString())) {
			Toast.makeText(this, R.string.moment_empty_title, Toast.LENGTH_SHORT).show();
			return;
		}
		if (StringUtils.isEmpty(descEdit.getText().toString())) {
			Toast.makeText(this, R.string.moment_empty_desc, Toast.LENGTH_SHORT).show();
			return;
		}
		// imageTypes has no add-button entry, so this requires at least one real image.
		if (imageTypes.size() < 1) {
			Toast.makeText(this, R.string.moment_empty_image, Toast.LENGTH_SHORT).show();
			return;
		}

		final List<String> imageUrls = new ArrayList<>();
		final List<String> localPaths = new ArrayList<>();

		// Splits by type: existing URLs go straight into imageUrls, and local crop files are
		// collected for upload.
		for (int i = 0; i < imageTypes.size(); i++) {
			if (imageTypes.get(i) == 0)
				imageUrls.add(imagePaths.get(i));
			else
				localPaths.add(imagePaths.get(i));
		}

		if (!localPaths.isEmpty()) {
			// postMoment is called only after the upload succeeds; an upload error ends the submit
			// with a toast.
			app.net.uploadFiles(this, 2, localPaths.toArray(new String[localPaths.size()]), new Net.ResultCallback() {
				@Override
				public void onError(int code, String message) {
					Toast.makeText(CreateMomentActivity.this, message, Toast.LENGTH_LONG).show();
				}

				@Override
				public void onResult(Net.ApiResult result) {
					Net.FileUploadResult uploadResult = (Net.FileUploadResult) result;
					// Uploaded URLs are added after the existing ones, so images held as [local,
					// url] are posted as "url#uploaded".
					imageUrls.addAll(uploadResult.fileUrls);
					postMoment(imageUrls);
				}
			});
		}else{
			postMoment(imageUrls);
		}
	}

	@AfterPermissionGranted(1)
	private void checkCameraPermissions() {
		if (EasyPermissions.hasPermissions(this, kCameraPermissions)) {
			takePhoto();
		}else{
			EasyPermissions.requestPermissions(this, getString(R.string.permissions_camera_1), 1, kCameraPermissions);
		}
	}

	public void pickFromGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("vnd.android.cursor.dir/image");
		// Request code 101 sends the result to the gallery branch of onActivityResult.
		startActivityForResult(intent, 101);
	}

	public void takePhoto() {
		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String fileName = "tmp_" + System.currentTimeMillis() + ".jpg";
		File photoFile = new File(getExternalFilesDir(null).getPath(), fileName);

		// From Android N a file Uri cannot be handed to another app, so a FileProvider content Uri
		// with a read grant is used; older versions pass the file Uri directly.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			photoUri = FileProvider.getUriForFile(this,
					"com.everytalk.v01.provider", photoFile);
		} else {
			photoUri = Uri.fromFile(photoFile);
		}
		// photoUri is kept in the field because onActivityResult crops from it rather than from
		// the camera's result intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		startActivityForResult(intent, 100);
	}
}
