/*
 * Third registration screen, where a driver supplies four photos, uploads them and then publishes
 * the server paths returned for them. Tapping an image opens a context menu that records which
 * slot is being filled. The chosen gallery image or camera shot goes through the system crop
 * activity and is compressed on a background thread into a per-user, per-slot file, and mHandler
 * then shows it on the main thread. mViewNameToImg maps each server field name to its local file;
 * the finish button checks it and uploads it. The upload response is kept in uploadedImgPath, so a
 * later finish tap can publish without uploading again.
 */
package com.peltevo.carpool.driver;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.peltevo.carpool.driver.bean.BaseBean;
import com.peltevo.carpool.driver.bean.DriverBaseImgsUploadedBean;
import com.peltevo.carpool.driver.bean.SerializableMap;
import com.peltevo.carpool.driver.bean.UserBean;
import com.peltevo.carpool.driver.net.AsyncStringHandler;
import com.peltevo.carpool.driver.net.NetAdapter;
import com.peltevo.carpool.driver.util.BitmapUtil;
import com.peltevo.carpool.driver.util.CPDUtil;
import com.peltevo.carpool.driver.view.TitleView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public class RegistActivityStep3 extends BaseActivity implements
		View.OnClickListener {
	@Bind(R.id.title_view)
	TitleView mTitleView;

	@Bind(R.id.img_id_card)
	ImageView img_id_card; // 车主身份证照片
	@Bind(R.id.img_car_licence)
	ImageView img_car_licence; // 行驶证照片
	@Bind(R.id.img_driving_licence)
	ImageView img_driving_licence; // 驾驶证照片
	@Bind(R.id.img_car_photo)
	ImageView img_car_photo; // 车辆照片

	/**
	 * Built lazily by getViewIdToViewName and null until its first call, so read it only through
	 * that method.
	 */
	private HashMap<Integer, String> mViewIdToViewName;
	/**
	 * Maps a server field name (upic, caridpic, dpic, carpic) to the local path of the compressed
	 * photo. An entry exists only once that slot was restored from disk or compressed, and
	 * uploadImages requires all four.
	 */
	private Map<String, String> mViewNameToImg = new HashMap<String, String>();

	private String mUName;
	private UserBean mUser;

	/**
	 * While null or unsuccessful, the finish button uploads again; once successful, it goes
	 * straight to doPublishInfo with the paths held here.
	 */
	private DriverBaseImgsUploadedBean uploadedImgPath = null;

	/**
	 * Message what codes for mHandler: one marks the end of compression, the other starts cropping
	 * with a Uri in msg.obj.
	 */
	private static final int MSG_COMPRESS_FINISHED = 1;
	private static final int MSG_CROP_IMAGE = 2;

	public static final int RequestCamera = 1098;
	public static final int RequestGallery = 1099;
	public static final int RequestCrop = 1100;

	/**
	 * View id of the slot being filled, set when its context menu opens. It names the temp and
	 * output files and picks the map key, so it must stay the same from picking through cropping
	 * to compression.
	 */
	private int mCurrentTakePhoneViewId;
	/**
	 * Kept because the crop result is read from this file rather than from the returned intent.
	 */
	Uri mCurrentCropUri;

	private String mSavedPath; // 待压缩图片的本地路径

	/**
	 * Created as a field, so it is bound to the main thread's looper; it runs UI updates posted
	 * from onActivityResult and from the compression thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_COMPRESS_FINISHED:
				WaitingTask.closeDialog();
				// The containsKey check limits the display to the four image slots, using the same
				// slot id that compress stored under.
				ImageView imgView = (ImageView) findViewById(mCurrentTakePhoneViewId);
				if (getViewIdToViewName().containsKey(mCurrentTakePhoneViewId)) {
					imgView.setImageBitmap(BitmapFactory
							.decodeFile(mViewNameToImg.get(getViewIdToViewName()
									.get(mCurrentTakePhoneViewId))));
				}
				break;

			case MSG_CROP_IMAGE:
				// Failures while closing the wait dialog are swallowed so the crop still starts.
				try {
					WaitingTask.closeDialog();
				} catch (Exception e) {

				}

				if (msg.obj != null && msg.obj instanceof Uri) {
					Uri uri = (Uri) msg.obj;
					// The crop writes its output to the current slot's temp file at 640 x 405.
					File file = getTakeCameraDestSharePubFile();
					cropImage(uri, Uri.fromFile(file), 640, 405);
				} else {
					CPDUtil.toastUser(RegistActivityStep3.this,
							R.string.select_image_failed);
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.mainInverseTheme);
		setContentView(R.layout.activity_reg_step_3);
		ButterKnife.bind(this);
		initViews();
	}

	private Map<Integer, String> getViewIdToViewName() {
		if (mViewIdToViewName == null) {
			mViewIdToViewName = new HashMap<Integer, String>() {
				{
					put(R.id.img_id_card, "upic");
					put(R.id.img_car_licence, "caridpic");
					put(R.id.img_driving_licence, "dpic");
					put(R.id.img_car_photo, "carpic");
				}
			};
		}

		return mViewIdToViewName;
	}

	@Override
	protected boolean checkAccess() {
		return false;
	}

	private void initViews() {
		// Both extras are required: without a user name, or without a user that has a passport,
		// the screen toasts and closes before touching any view.
		mUName = getIntent().getStringExtra("uname");
		mUser = (UserBean) getIntent().getSerializableExtra("user");
		if (TextUtils.isEmpty(mUName) || mUser == null
				|| TextUtils.isEmpty(mUser.passport)) {
			CPDUtil.toastUser(this, R.string.get_user_failed_tip);
			finish();
			return;
		}

		mTitleView.setTitle(R.string.reg_step3_title);
		mTitleView.setTitleBackVisibility(View.VISIBLE);

		// measure(0, 0) passes UNSPECIFIED specs, so the measured width is the view's own
		// preferred width.
		img_id_card.measure(0, 0);
		int width = img_id_card.getMeasuredWidth();
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) img_id_card.getLayoutParams();
		// Gives the slots the 640:405 crop ratio. For example, a width of 1080 gives 1080 * 405 /
		// 640 = 683 after integer division.
		params.height = width * 405 / 640;
		img_id_card.setLayoutParams(params);
		// One params object is applied to all four image views, so they share one size.
		img_car_licence.setLayoutParams(params);
		img_driving_licence.setLayoutParams(params);
		img_car_photo.setLayoutParams(params);
		// This registration is what lets onClick's showContextMenu open the gallery/camera
		// chooser.
		registerForContextMenu(img_id_card);
		registerForContextMenu(img_car_licence);
		registerForContextMenu(img_driving_licence);
		registerForContextMenu(img_car_photo);

		// Reloads photos compressed earlier for this user from their fixed file names, so slots
		// filled before count as present for uploadImages.
		trySetDefaultImg(R.id.img_id_card);
		trySetDefaultImg(R.id.img_car_licence);
		trySetDefaultImg(R.id.img_driving_licence);
		trySetDefaultImg(R.id.img_car_photo);
	}

	private void trySetDefaultImg(int resID) {
		File file = getSharePubImageFile(resID);
		if (file.exists()) {
			ImageView imgView = (ImageView) findViewById(resID);
			imgView.setImageBitmap(BitmapFactory
					.decodeFile(file.getAbsolutePath()));

			mViewNameToImg.put(getViewIdToViewName().get(resID),
					file.getAbsolutePath());

		}
	}

	@Override
	@OnClick({ R.id.img_id_card, R.id.img_car_licence, R.id.img_driving_licence,
            R.id.img_car_photo,
			R.id.title_back, R.id.last_step, R.id.finish })
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.title_back:
		case R.id.last_step:
			finish();
			break;
		case R.id.img_id_card:
		case R.id.img_car_licence:
		case R.id.img_driving_licence:
		case R.id.img_car_photo:
			v.showContextMenu();
			break;
		case R.id.finish: // 完成
			// Uploads first unless an earlier upload succeeded; a successful upload then chains
			// into doPublishInfo itself.
			if (uploadedImgPath == null || !uploadedImgPath.isResultSuccess()) {
				uploadImages();
			} else {
				doPublishInfo();
			}
			break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		switch (v.getId()) {
		case R.id.img_id_card:
		case R.id.img_car_licence:
		case R.id.img_driving_licence:
		case R.id.img_car_photo:
			mCurrentTakePhoneViewId = v.getId();
			menu.setHeaderTitle(R.string.choose_pic_source);
			// Group 1 with item ids 1 (gallery) and 2 (camera); onContextItemSelected matches
			// these exact numbers.
			menu.add(1, 1, 0, R.string.gallery);
			menu.add(1, 2, 1, R.string.camera);
			break;

		default:
			break;
		}
	}

	private void takePhoto() { // 拍照获取图片
		// The camera writes straight into the slot's temp file; a null file means the app's middle
		// directory was unavailable.
		File middlefile = getTakeCameraDestSharePubFile();
		if (middlefile != null) {
			Uri imageUri = Uri.fromFile(middlefile);
			Intent openCameraIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(openCameraIntent, RequestCamera);
		} else {
			CPDUtil.toastUser(this, R.string.external_storage_unavaiable);
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Only the chooser's group is handled, but super is called for every item.
		if (item.getGroupId() == 1) {
			if (item.getItemId() == 1) { // 从相册中选取
				Intent openAlbumIntent = new Intent(Intent.ACTION_GET_CONTENT);
				openAlbumIntent.setType("image/*");
				RegistActivityStep3.this.startActivityForResult(
						openAlbumIntent, RequestGallery);
			} else if (item.getItemId() == 2) { // 打开相机拍照
				takePhoto();
			}

		}

		return super.onContextItemSelected(item);
	}

	File getTakeCameraDestSharePubFile() {
		// The name joins the user name and slot id, so each slot has its own temp file. For
		// example, user abc and id 2131 give share_pub_tempabc2131.jpg. Returns null when the
		// middle directory is null.
		File middledir = CPDUtil.appMiddleDir(this);
		return middledir != null ? new File(middledir, "share_pub_temp"
				+ mUName + mCurrentTakePhoneViewId + ".jpg") : null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any non-OK result, including a cancelled picker, camera or crop, ends in the failure
		// toast; an OK result with another request code does nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == RequestGallery) { // 从相册获取图片
				ContentResolver resolver = getContentResolver();
				Uri originalUri = data.getData(); // 获得图片的uri
				try {
					// The decoded bitmap only confirms that the Uri can be read; the Uri, not the
					// bitmap, is passed on for cropping.
					Bitmap photo = MediaStore.Images.Media.getBitmap(resolver,
							originalUri);

					if (photo != null) {
						WaitingTask.showWait(RegistActivityStep3.this);
						Message msg = mHandler.obtainMessage(MSG_CROP_IMAGE);
						msg.obj = originalUri;
						// Cropping starts one second later through mHandler, while the wait dialog
						// is shown.
						mHandler.sendMessageDelayed(msg, 1000);
					}
				} catch (FileNotFoundException e) {
					CPDUtil.toastUser(this, R.string.select_image_failed);
				} catch (IOException e) {
					CPDUtil.toastUser(this, R.string.select_image_failed);
				}

			} else if (requestCode == RequestCamera) { // 调用系统相机拍照成功
				// The camera result is checked through the file it was told to write, not through
				// data.
				File file = getTakeCameraDestSharePubFile();
				if (file == null || !file.exists()) {
					CPDUtil.toastUser(RegistActivityStep3.this,
							R.string.select_image_failed);
				} else {
					WaitingTask.showWait(RegistActivityStep3.this);
					Message msg = mHandler.obtainMessage(MSG_CROP_IMAGE);
					msg.obj = Uri.fromFile(file);
					mHandler.sendMessageDelayed(msg, 1000);
				}

			} else if (requestCode == RequestCrop) { // 调用系统裁剪成功
				// The map key for this image is picked later in compress, from
				// mCurrentTakePhoneViewId.
				String cropedPath = mCurrentCropUri.getPath();

				File file = new File(cropedPath);
				if (file.exists()) {
					compress(null, cropedPath);
				} else {
					CPDUtil.toastUser(RegistActivityStep3.this,
							R.string.select_image_failed);
				}
			}
		} else {
			CPDUtil.toastUser(RegistActivityStep3.this,
					R.string.select_image_failed);
		}
	}

	public void cropImage(Uri uri, Uri outUri, int outputX, int outputY) {
		// 裁剪图片意图
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// The aspect ratio is fixed at 640:405, whatever outputX and outputY are.
		intent.putExtra("aspectX", 640);
		intent.putExtra("aspectY", 405);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("noFaceDetection", true);
		// With return-data false, the result is read from outUri, which is stored in
		// mCurrentCropUri for onActivityResult.
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);

		mCurrentCropUri = outUri;
		startActivityForResult(intent, RequestCrop);
	}

	private void compress(final Bitmap bitmap, final String path) {
		WaitingTask.showWait(RegistActivityStep3.this);
		// Compression runs off the main thread; its result reaches the UI only through
		// MSG_COMPRESS_FINISHED.
		new Thread() {
			@Override
			public void run() {
				super.run();
				mSavedPath = path;
				// When a usable bitmap is given, it is first saved as JPEG to the slot's temp file
				// and recycled, and that file is compressed instead of path.
				if (bitmap != null && !bitmap.isRecycled()) {
					mSavedPath = getTakeCameraDestSharePubFile()
							.getAbsolutePath();
					BitmapUtil.saveJpeg(bitmap, mSavedPath);
					if (!bitmap.isRecycled()) {
						bitmap.recycle();
					}
				}
				// Passes 720, 600 and 800 * 1024 = 819200 along with the source and the
				// destination. The destination is the slot's lasting share_pub file, so a new
				// photo replaces the old one.
				String imagePath = BitmapUtil.compress(720, 600, 800 * 1024,
						mSavedPath, getSharePubImageFile().getAbsolutePath());
				// A null result leaves the slot's entry unchanged, yet the finished message is
				// still sent, so the wait dialog closes.
				if (imagePath != null) {

					mViewNameToImg.put(getViewIdToViewName().get(
							mCurrentTakePhoneViewId), imagePath);
				}
				mHandler.sendEmptyMessage(MSG_COMPRESS_FINISHED);
			}
		}.start();
	}

	File getSharePubImageFile() {
		return getSharePubImageFile(mCurrentTakePhoneViewId);
	}

	/**
	 * 返回分享文件
	 * 
	 * @param viewId
	 */
	File getSharePubImageFile(int viewId) {
		// Creates the data directory if needed. Because the name joins the user name and view id,
		// each user keeps one file per slot, which trySetDefaultImg looks for at startup.
		File dataDir = CPDUtil.appDataDir(this);
		if (!dataDir.exists()) {
			dataDir.mkdirs();
		}
		return new File(dataDir, "share_pub_" + mUName + viewId + ".jpg");
	}

	/**
	 * Requires uploadedImgPath to be non-null, since it sends the four server paths that response
	 * holds, in the order caridpic, dpic, upic, carpic.
	 */
	public void doPublishInfo() {
		WaitingTask.showWait(RegistActivityStep3.this);
		
		NetAdapter.uploadDriverBaseImgPath(this,
				mUser.passport,
				uploadedImgPath.caridpic, uploadedImgPath.dpic,
				uploadedImgPath.upic, uploadedImgPath.carpic,
				new AsyncStringHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String content) {
						WaitingTask.closeDialog();
						BaseBean bean = App.getInstance()
								.getBeanFromJson(content, BaseBean.class);
						// With no passport known, the user goes to login. Otherwise the user data
						// is stored through setUserBean and the main screen opens. Both intents
						// clear the task, so the registration screens are removed.
						if (bean.isResultSuccess()) {
							CPDUtil.toastUser(RegistActivityStep3.this,
									R.string.driver_info_finished);

							// 发布完成：无用户信息时跳转登录页，否则更新本地用户数据并返回首页
							if (mUser == null
									|| TextUtils.isEmpty(mUser.passport)) {
								Intent intent = new Intent();
								intent.setClass(RegistActivityStep3.this,
										LoginActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
							} else {
								NetAdapter.setUserBean(
										RegistActivityStep3.this,
										getApplicationContext(), mUser, true,
										mUName);

								Intent intent = new Intent();
								intent.setClass(RegistActivityStep3.this,
										MainActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
							}

						} else {
							CPDUtil.toastUser(RegistActivityStep3.this,
									bean.getShowTip(RegistActivityStep3.this));
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String content, Throwable error) {
						WaitingTask.closeDialog();
						CPDUtil.toastUser(RegistActivityStep3.this,
								R.string.retry_network_connect);
					}

				});
	}

	private void uploadImages() {
		// Checks the slots in a fixed order and flags only the first missing one; the upload
		// starts only when all four keys are present.
		if (!mViewNameToImg.containsKey("upic")) {
			App.getInstance().tipInputErr(img_id_card, null,
					R.string.upic_empty_tip);
		} else if (!mViewNameToImg.containsKey("caridpic")) {
			App.getInstance().tipInputErr(img_car_licence, null,
					R.string.caridpic_empty_tip);
		} else if (!mViewNameToImg.containsKey("dpic")) {
			App.getInstance().tipInputErr(img_driving_licence, null,
					R.string.dpic_empty_tip);
		} else if (!mViewNameToImg.containsKey("carpic")) {
			App.getInstance().tipInputErr(img_car_photo, null,
					R.string.carpic_empty_tip);
		} else {
			WaitingTask.showWait(RegistActivityStep3.this);
			NetAdapter.uploadDriverBaseImgs(RegistActivityStep3.this,
					mUser.passport, mViewNameToImg,
					new AsyncStringHandler() {
						@Override
						public void onSuccess(int statusCode,
								Header[] headers, String content) {
							// An empty body leaves succ false and only closes the dialog, with no
							// message.
							boolean succ = false;
							if (!TextUtils.isEmpty(content)) {
								// The parsed response is kept even when unsuccessful, so the next
								// finish tap uploads again.
								uploadedImgPath = App
										.getInstance().getBeanFromJson(
												content,
												DriverBaseImgsUploadedBean.class);
								if (uploadedImgPath.isResultSuccess()) {
									succ = true;
								} else {
									CPDUtil.toastUser(
											RegistActivityStep3.this,
											uploadedImgPath.getShowTip(RegistActivityStep3.this));
								}
							}
							if (succ) {
								// The wait dialog stays open into doPublishInfo, which closes it
								// when its own request answers.
								doPublishInfo();
							} else {
								WaitingTask.closeDialog();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String content, Throwable error) {
							WaitingTask.closeDialog();
							CPDUtil.toastUser(RegistActivityStep3.this,
									R.string.retry_network_connect);
						}
					});

		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves what the picking round-trip needs if the activity is recreated while the camera,
		// gallery or crop activity is in front: the user name, the crop output, the filled slots
		// and the current slot id.
		if (!TextUtils.isEmpty(mUName)) {
			outState.putString("uname", mUName);
		}

		if (mCurrentCropUri != null) {
			outState.putString("cropuri", mCurrentCropUri.toString());
		}

		if (mViewNameToImg != null && mViewNameToImg.size() > 0) {
			SerializableMap serializableMap = new SerializableMap();
			serializableMap.setMap(mViewNameToImg);
			// The key is spelled viewNamToImg, and onRestoreInstanceState reads the same spelling.
			outState.putSerializable("viewNamToImg", serializableMap);
		}
		outState.putInt("currentTakePhoneViewId",
				mCurrentTakePhoneViewId);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey("uname")) {
			mUName = savedInstanceState.getString("uname");
		}

		if (savedInstanceState.containsKey("cropuri")) {
			mCurrentCropUri = Uri.parse(savedInstanceState
					.getString("cropuri"));
		}

		if (savedInstanceState.containsKey("viewNamToImg")) {
			SerializableMap serializableMap = (SerializableMap) savedInstanceState
					.getSerializable("viewNamToImg");
			// Runs after onCreate, so it replaces the map that trySetDefaultImg filled from disk
			// with the saved one.
			mViewNameToImg = serializableMap.getMap();
		}
		if (savedInstanceState
				.containsKey("currentTakePhoneViewId")) {
			mCurrentTakePhoneViewId = savedInstanceState
					.getInt("currentTakePhoneViewId");
		}
	}

}
