/*
 * Shows the driver's own profile screen: name, phone, car number, avatar, QR code, an
 * unread-message badge, an optional balance and the app version with an update badge. onCreate
 * binds the views, then requestData loads the profile and starts a silent update check, and
 * checkJmState may show a notice dialog. Changing the avatar runs a chain of activity results:
 * context menu, then gallery or camera, then a 200x200 crop, then saving to head.jpg, uploading it
 * and redisplaying it from that file. The request-code constants connect each
 * startActivityForResult call to its branch in onActivityResult. mUpdateVersionBean caches the
 * last successful update check across taps on the version row.
 */
package com.peltevo.carpool.driver;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.peltevo.carpool.driver.bean.BalanceBean;
import com.peltevo.carpool.driver.bean.BaseBean;
import com.peltevo.carpool.driver.bean.JmStateBean;
import com.peltevo.carpool.driver.bean.MyInfoBean;
import com.peltevo.carpool.driver.bean.UpdateVersionBean;
import com.peltevo.carpool.driver.net.AsyncNoHandleStateStringHandler;
import com.peltevo.carpool.driver.net.AsyncStringHandler;
import com.peltevo.carpool.driver.net.NetAdapter;
import com.peltevo.carpool.driver.util.BitmapUtil;
import com.peltevo.carpool.driver.util.CPDUtil;
import com.peltevo.carpool.driver.util.ImgLoaderUtil;
import com.peltevo.carpool.driver.util.UpdateUtil;
import com.peltevo.carpool.driver.view.TitleView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.http.Header;

public class ActivityMy extends BaseActivity implements View.OnClickListener
{
	/**
	 * onActivityResult chooses its branch by comparing requestCode against these values, so the
	 * four must stay distinct.
	 */
	public static final int RequestCamera = 1098;
	public static final int RequestGallery = 1099;
	public static final int RequestCrop = 1110;
	public static final int RequestToMsgList = 1111;
	
	@Bind(R.id.title_view)
	TitleView mTitleView;
	@Bind(R.id.avater)
	ImageView mImgAvater;
	@Bind(R.id.version_badge)
	View mVersionBadge;
	@Bind(R.id.text_qr_tip)
	TextView mTipQr;
	@Bind(R.id.phone_num)
	TextView mTextPhoneNum;
	@Bind(R.id.balance_root)
	View mBalanceRoot;
	@Bind(R.id.msg_badge)
	View mViewMsgBadge;
	@Bind(R.id.img_qr)
	ImageView mImgQr;
	@Bind(R.id.version_text)
	TextView mTextVersion;
	@Bind(R.id.car_num)
	TextView mTextCarNum;
	@Bind(R.id.progress_balance)
	ProgressBar mProgressBalance;
	@Bind(R.id.balance)
	TextView mBalance;
	@Bind(R.id.name)
	TextView mTextName;
	/**
	 * Filled by checkUpdate; once it holds a successful result, later checks reuse it instead of
	 * asking the server again.
	 */
	private UpdateVersionBean mUpdateVersionBean;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.peltevo.carpool.driver.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so the layout is inflated with this theme's
		// attributes.
		setTheme(R.style.mainInverseTheme);
		setContentView(R.layout.activity_my);
		
		// initViews has to come first because requestData's callbacks write into the bound view
		// fields.
		initViews();
		requestData();
		
		checkJmState();
	}
	
	/**
	 * 初始化ui
	 */
	private void initViews()
	{
		// Assigns every @Bind field from the content view; all later field access depends on this
		// call.
		ButterKnife.bind(this);
		
		mTitleView.setTitle(R.string.my);
		mTitleView.setTitleBackVisibility(View.VISIBLE);
		
		// Registering the avatar lets showContextMenu, called from onClick, reach
		// onCreateContextMenu with v == mImgAvater.
		registerForContextMenu(mImgAvater);
		
		mTextVersion.setText(CPDUtil.getVersionName(this));
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@OnClick({R.id.title_back, R.id.xingcheng, R.id.msg, R.id.balance_root,
			R.id.version, R.id.avater})
	@Override
	public void onClick(View v)
	{
		// Each case handles one id listed in @OnClick; xingcheng and msg both open
		// ActivityForFragmentNormal, passing a fragment class name in "frag" and a theme name in
		// "ext_theme".
		switch (v.getId())
		{
			case R.id.avater:
				mImgAvater.showContextMenu();
				break;
			case R.id.xingcheng:
			{
				Intent intent = new Intent();
				intent.setClass(this, ActivityForFragmentNormal.class);
				intent
						.putExtra("frag",
								"com.peltevo.carpool.driver.frag.TripHistoryListFrag");
				intent.putExtra("ext_theme",
						"main");
				startActivity(intent);
			}
				break;
			case R.id.msg:
				// 启动展示列表
			{
				Intent intent = new Intent();
				intent.setClass(this, ActivityForFragmentNormal.class);
				intent
						.putExtra("frag",
								"com.peltevo.carpool.driver.frag.MsgListFrag");
				intent
						.putExtra(
								"ext_theme",
								"main_invser");
				// Started for a result so that coming back with RESULT_OK reloads the profile
				// through requestData, which refreshes the unread badge.
				startActivityForResult(intent, RequestToMsgList);
			}
				break;
			case R.id.balance_root:
				doGetBalance();
				break;
			case R.id.version:
				// 检查更新
				checkUpdate(true);
				break;
			case R.id.title_back:
				finish();
				break;
			default:
				break;
		}
	}
	
	/**
	 * 获取余额并更新
	 */
	private void doGetBalance()
	{
		// The progress bar's visibility doubles as an in-flight flag: while it is not GONE a tap
		// does nothing, so only one balance request runs at a time.
		if (mProgressBalance.getVisibility() == View.GONE)
		{
			mProgressBalance.setVisibility(View.VISIBLE);
			NetAdapter.getBalance(this,
					CPDUtil.getUidFromPassPort(NetAdapter
							.getPassport(ActivityMy.this)),
					new AsyncStringHandler()
					{
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								String content)
						{
							BalanceBean bean = App.getInstance()
									.getBeanFromJson(content,
											BalanceBean.class);
							// On an unsuccessful result the previous balance text stays; the bar
							// is hidden in both cases so a later tap can fetch again.
							if (bean.isResultSuccess())
							{
								mBalance.setText(bean.getBalance());
								mBalance
										.setTextColor(getResources().getColor(
												R.color.color_main));
							}
							mProgressBalance.setVisibility(View.GONE);
						}
						
						@Override
						public void onFailure(int statusCode, Header[] headers,
								String content, Throwable throwable)
						{
							mProgressBalance.setVisibility(View.GONE);
							CPDUtil.toastUser(ActivityMy.this,
									R.string.network_err);
						}
					});
		}
	}
	
	/**
	 * 从网络加载默认头像图片
	 */
	private void displayHeadImageFromNet(String avaterUrl)
	{
		ImageLoader loader = ImgLoaderUtil.getImageLoader(this);
		DisplayImageOptions circleOption = ImgLoaderUtil
				.getDefaultCircleDisplayOption(this, R.drawable.img_touxiang);
		ImgLoaderUtil.displayUrlAsThumbImage(loader, mImgAvater, avaterUrl,
				this, 8, circleOption);
	}
	
	/**
	 * 加载展示二维码
	 * 
	 * @param qrcode
	 *            二维码图片链接
	 */
	private void displayQrcodeFromNet(String qrcode)
	{
		// A null or empty link hides both the QR image and its tip text; otherwise both are shown
		// while the image loads.
		if (TextUtils.isEmpty(qrcode))
		{
			mTipQr.setVisibility(View.GONE);
			mImgQr.setVisibility(View.GONE);
		}
		else
		{
			ImageLoader loader = ImgLoaderUtil.getImageLoader(this);
			DisplayImageOptions displayOption = ImgLoaderUtil
					.getImgDisplayOption();
			ImgLoaderUtil.displayUrlAsThumbImage(loader, mImgQr, qrcode, this,
					2, displayOption);
			
			mTipQr.setVisibility(View.VISIBLE);
			mImgQr.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 从文件加载头像图片
	 */
	void displayHeadImage()
	{
		File headfile = getUsingHeadImageFile();
		// Does nothing until head.jpg has been written.
		if (headfile.exists())
		{
			String filepath = headfile.getAbsolutePath();
			ImageLoader loader = ImgLoaderUtil.getImageLoader(this);
			
			DiskCacheUtils.removeFromCache(ImageDownloader.Scheme.FILE.wrap(filepath),
					loader.getDiskCache());
			
			DisplayImageOptions circleOption = ImgLoaderUtil
					.getDefaultCircleDisplayOption(this, R.drawable.img_touxiang);
			ImgLoaderUtil.displayUrlAsThumbImage(loader, mImgAvater,
					ImageDownloader.Scheme.FILE.wrap(filepath), this, 8, circleOption);
		}
	}
	
	/**
	 * 获取使用中的头像图片文件的实例
	 * 
	 * @return
	 */
	File getUsingHeadImageFile()
	{
		// The directory is created if needed so head.jpg can be written into it; the returned File
		// itself may not exist yet.
		File dataDir = CPDUtil.appDataDir(this);
		if (!dataDir.exists())
		{
			dataDir.mkdirs();
		}
		return new File(dataDir, "head.jpg");
	}
	
	/**
	 * 获取临时的在sdcard上的头像图片文件实例，使用相机的时候，先将原始头像图片保存至此临时文件
	 * 
	 * @return
	 */
	File getTakeCameraDestMiddleFile()
	{
		// Returns null when appMiddleDir gives null; the camera branch checks for this and shows
		// the storage-unavailable toast instead.
		File middledir = CPDUtil.appMiddleDir(this);
		if (middledir != null)
		{
			return new File(middledir, "middlehead.jpg");
		}
		return null;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		// Only the avatar gets this menu: group 1, with item 1 for gallery and item 2 for camera,
		// the ids onContextItemSelected tests.
		if (v == mImgAvater)
		{
			menu.setHeaderTitle(R.string.change_headimg);
			menu.add(1, 1, 0, R.string.gallery);
			menu.add(1, 2, 1, R.string.camera);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getGroupId() == 1)
		{
			if (item.getItemId() == 1)
			{
				// 从相册获取
				Intent openAlbumIntent = new Intent(Intent.ACTION_GET_CONTENT);
				openAlbumIntent.setType("image/*");
				startActivityForResult(openAlbumIntent, RequestGallery);
			}
			else if (item.getItemId() == 2)
			{
				File middlefile = getTakeCameraDestMiddleFile();
				if (middlefile != null)
				{
					Uri imageUri = Uri.fromFile(middlefile);
					Intent openCameraIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// EXTRA_OUTPUT has the camera write its photo to middlehead.jpg, and the
					// RequestCamera branch reads that file back rather than the returned Intent.
					openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					startActivityForResult(openCameraIntent, RequestCamera);
				}
				else
				{
					CPDUtil.toastUser(this,
							R.string.external_storage_unavaiable);
				}
			}
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored for all four request codes.
		if (resultCode == RESULT_OK)
		{
			if (requestCode == RequestGallery)
			{
				ContentResolver resolver = getContentResolver();
				Uri originalUri = data.getData(); // 获得图片的uri
				try
				{
					// The bitmap is decoded only to check that the Uri yields an image; cropping
					// then starts from the original Uri, and an open or read failure ends in a
					// toast.
					Bitmap photo = MediaStore.Images.Media.getBitmap(resolver,
							originalUri); // 显得到bitmap图片
					if (photo != null)
					{
						// Gallery and camera images both go through the same crop step at 200 x
						// 200 before anything is saved.
						cropImage(originalUri, 200, 200);
					}
				}
				catch (FileNotFoundException e)
				{
					CPDUtil.toastUser(this, R.string.select_image_failed);
				}
				catch (IOException e)
				{
					CPDUtil.toastUser(this, R.string.select_image_failed);
				}
			}
			else if (requestCode == RequestCamera)
			{
				File file = getTakeCameraDestMiddleFile();
				if (file != null && file.exists())
				{
					cropImage(Uri.fromFile(file), 200, 200);
				}
				else
				{
					CPDUtil.toastUser(this, R.string.select_image_failed);
				}
			}
			else if (requestCode == RequestCrop)
			{
				// The crop result may arrive as a Uri to a file or, since return-data is true, as
				// a Bitmap in the "data" extra; the extra is used only when the Uri is missing or
				// decodes to null.
				Uri photoUri = data.getData();
				Bitmap photo = null;
				if (photoUri != null)
				{
					photo = BitmapFactory.decodeFile(photoUri.getPath());
				}
				if (photo == null)
				{
					Bundle extra = data.getExtras();
					if (extra != null)
					{
						photo = (Bitmap) extra.get("data");
						if (photo != null)
						{
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							// 把Bitmap压缩为jpg格式，保存到output流里
							photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);
						}
					}
				}
				if (photo != null)
				{
					// Saving to head.jpg before the upload matters: setUserHeadLogo sends this
					// file, and on success displayHeadImage reloads the avatar from it.
					File file = getUsingHeadImageFile();
					BitmapUtil.saveBitmap(photo, file.getAbsolutePath());
					
					setUserHeadLogo(photo, file);
				}
				else
				{
					CPDUtil.toastUser(this, R.string.select_image_failed);
				}
			}
			else if (requestCode == RequestToMsgList)
			{
				requestData();
			}
		}
	}
	
	/**
	 * 上传头像到服务器 ， 成功则更新本地缓存头像 和 头像显示
	 * 
	 * @param bitmap
	 * @param file
	 */
	void setUserHeadLogo(final Bitmap bitmap, File file)
	{
		// The wait dialog closes in both callbacks; head.jpg stays saved even if the upload fails,
		// but the avatar on screen changes only on success.
		WaitingTask.showWait(this, R.string.operating_please_wait);
		NetAdapter.setuserhead(this, file, new AsyncStringHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String content)
			{
				WaitingTask.closeDialog();
				BaseBean bean = App.getInstance().getBeanFromJson(content,
						BaseBean.class);
				if (bean.isResultSuccess())
				{
					displayHeadImage();
					CPDUtil.toastUser(ActivityMy.this, R.string.operate_succ);
				}
				else
				{
					CPDUtil.toastUser(ActivityMy.this,
							bean.getShowTip(ActivityMy.this));
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String content, Throwable throwable)
			{
				CPDUtil.toastUser(ActivityMy.this, R.string.retry_network_connect);
				WaitingTask.closeDialog();
			}
		});
	}
	
	public void cropImage(Uri uri, int outputX, int outputY)
	{
		// Asks a crop activity for a square (aspectX = aspectY = 1) image scaled to outputX by
		// outputY and returned in the result Intent; it comes back under RequestCrop.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		
		intent.putExtra("crop", "true");
		
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RequestCrop);
	}
	
	/**
	 * 请求 司机个人信息
	 */
	private void requestData()
	{
		// Runs from onCreate and after the message list returns; a network failure or an
		// unsuccessful result toasts and closes the screen with finish().
		WaitingTask.showWait(this);
		NetAdapter.getMyInfo(this, new AsyncStringHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String content)
			{
				WaitingTask.closeDialog();
				MyInfoBean bean = App.getInstance().getBeanFromJson(content,
						MyInfoBean.class);
				if (bean.isResultSuccess())
				{
					// 显示头像图片
					displayHeadImageFromNet(bean.logo);
					// 显示名字
					mTextName.setText(bean.getName(ActivityMy.this));
					//电话
					mTextPhoneNum.setText(bean.phone);
					//车辆
					mTextCarNum.setText(bean.carnum);
					
					// 显示消息未读提示
					if (bean.hasUnRead())
					{
						mViewMsgBadge.setVisibility(View.VISIBLE);
					}
					else
					{
						mViewMsgBadge.setVisibility(View.GONE);
					}
					
					// 显示余额
					if (!bean.isSelf())
					{
						mBalanceRoot.setVisibility(View.VISIBLE);
						doGetBalance();
					}
					
					displayQrcodeFromNet(bean.qrcode);
				}
				else
				{
					CPDUtil.toastUser(ActivityMy.this,
							bean.getShowTip(ActivityMy.this));
					finish();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String content, Throwable throwable)
			{
				WaitingTask.closeDialog();
				CPDUtil.toastUser(ActivityMy.this, R.string.retry_network_connect);
				finish();
			}
		});
		
		// 检查更新
		checkUpdate(false);
	}
	
	/**
	 * 检查更新
	 * 
	 * @param showResult
	 *            是否显示结果
	 */
	private void checkUpdate(final boolean showResult)
	{
		// The server is asked only when no successful result is cached; with one cached, the badge
		// and dialog decision is made immediately from it.
		if (mUpdateVersionBean == null || !mUpdateVersionBean.isResultSuccess())
		{
			if (showResult)
			{
				WaitingTask.showWait(this);
			}
			NetAdapter.checkUpdate(this, "1",
					new AsyncNoHandleStateStringHandler()
					{
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								String content)
						{
							if (showResult)
							{
								WaitingTask.closeDialog();
							}
							// An empty body leaves the cache unchanged and shows no dialog or
							// toast.
							if (!TextUtils.isEmpty(content))
							{
								mUpdateVersionBean = App.getInstance()
										.getBeanFromJson(content,
												UpdateVersionBean.class);
								checkShowUpdDialog(showResult);
							}
						}
						
						@Override
						public void onFailure(int statusCode, Header[] headers,
								String content, Throwable throwable)
						{
							if (showResult)
							{
								CPDUtil.toastUser(ActivityMy.this,
										R.string.check_ver_failed);
								WaitingTask.closeDialog();
							}
						}
					});
		}
		else
		{
			checkShowUpdDialog(showResult);
		}
	}
	
	/**
	 * 检查显示更新对话框
	 * 
	 * @param showResult
	 */
	private void checkShowUpdDialog(boolean showResult)
	{
		if (mUpdateVersionBean != null && mUpdateVersionBean.isResultSuccess())
		{
			// When isnew equals "1" the badge and upgrade dialog are shown; any other value hides
			// the badge and, if requested, toasts that the version is current.
			if ("1".equals(mUpdateVersionBean.isnew))
			{
				mVersionBadge.setVisibility(View.VISIBLE);
				UpdateUtil.getInstance(this).showUpgradeDialog(this,
						mUpdateVersionBean);
			}
			else
			{
				if (showResult)
				{
					CPDUtil.toastUser(this, R.string.ver_tip_is_new);
				}
				mVersionBadge.setVisibility(View.GONE);
			}
		}
		else
		{
			if (showResult)
			{
				CPDUtil.toastUser(this, R.string.check_ver_failed);
			}
			// A missing or unsuccessful result hides the badge; the failure toast appears only
			// when the user started the check.
			mVersionBadge.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 检查Jm状态，需要时弹出提示对话框
	 */
	private void checkJmState()
	{
		// Runs once from onCreate; failures are ignored, and the dialog appears only if the result
		// succeeds, showTip() is true and tip is not empty.
		NetAdapter.getJmState(this, new AsyncNoHandleStateStringHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String content)
			{
				if (!TextUtils.isEmpty(content))
				{
					JmStateBean jmStateBean = App.getInstance()
							.getBeanFromJson(content, JmStateBean.class);
					if (jmStateBean != null && jmStateBean.isResultSuccess()
							&& jmStateBean.showTip()
							&& !TextUtils.isEmpty(jmStateBean.tip))
					{
						new AlertDialog.Builder(ActivityMy.this)
								.setMessage(jmStateBean.tip)
								.setPositiveButton(android.R.string.ok, null)
								.create().show();
					}
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String content, Throwable throwable)
			{
			}
		});
	}
}
