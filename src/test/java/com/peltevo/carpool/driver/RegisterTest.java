/*
 * Walks driver registration through its three screens against the test server. Step one sends an
 * SMS code, shows a once-per-second countdown, rejects mismatched passwords locally and a wrong
 * code from the server, then opens step two with the user's phone and bean. Step two refuses an
 * empty field, then stores the car details, which are read back through getMyInfo. Step three
 * takes four photos, each through the pick menu, the gallery or camera, then crop, refuses to
 * finish with one missing, and after uploading opens the main screen; the uploaded bytes are
 * fetched back and compared with the files the app wrote. The later steps start from a user
 * registered directly over the network by registered().
 */
package com.peltevo.carpool.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltevo.carpool.driver.bean.DriverBaseImgsUploadedBean;
import com.peltevo.carpool.driver.bean.MyInfoBean;
import com.peltevo.carpool.driver.bean.UserBean;
import com.peltevo.carpool.driver.net.NetAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

/** J3-J5: registration in three steps, against the stand-in server. */
public class RegisterTest extends AppTestBase {

	@Test
	public void step1SendsCodeChecksPasswordsAndOpensStep2() throws Exception {
		RegistActivity reg = Robolectric.buildActivity(RegistActivity.class).setup().get();
		setTop(RegistActivity.class);
		TextView send = (TextView) reg.findViewById(R.id.tv_send_msg_code);
		text(reg, R.id.edit_name, phone);
		send.performClick();
		// The button turns disabled once the code request is answered and the countdown starts.
		waitUntil(() -> !send.isEnabled());
		assertEquals(reg.getString(R.string.get_msg_code_wait, 60), send.getText().toString());
		assertEquals(View.VISIBLE, reg.findViewById(R.id.pwd_layout).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// One second of looper time moves the countdown from 60 to 59.
		assertEquals(reg.getString(R.string.get_msg_code_wait, 59), send.getText().toString());

		String code = server.lastCode(phone);
		text(reg, R.id.edit_msg_code, code);
		text(reg, R.id.edit_pwd, password);
		text(reg, R.id.edit_pwd_again, password + "x");
		reg.findViewById(R.id.btn_reg).performClick();
		// The mismatch is found on the device before any request, so the toast is already there
		// and is the first one shown.
		assertEquals(reg.getString(R.string.pwd_is_not_same), ShadowToast.getTextOfLatestToast());

		text(reg, R.id.edit_pwd_again, password);
		// Changing only the first digit gives a code sure to differ: "1234" becomes "2234", and
		// "5678" becomes "1678".
		text(reg, R.id.edit_msg_code, code.charAt(0) == '1' ? "2" + code.substring(1) : "1" + code.substring(1));
		reg.findViewById(R.id.btn_reg).performClick();
		// A second toast is awaited because the wrong code is rejected by the server reply.
		waitUntil(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("验证码错误或已过期", ShadowToast.getTextOfLatestToast());

		text(reg, R.id.edit_msg_code, code);
		reg.findViewById(R.id.btn_reg).performClick();
		// Peek leaves the intent queued, so the next line can still take and inspect it.
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(RegistActivityStep2.class.getName(), next.getComponent().getClassName());
		assertEquals(phone, next.getStringExtra("uname"));
		UserBean user = (UserBean) next.getSerializableExtra("user");
		assertEquals(phone, user.phone);
		assertFalse(user.passport.isEmpty());
	}

	@Test
	public void step2RefusesAnEmptyFieldThenStoresCarInfoAndOpensStep3() throws Exception {
		UserBean user = registered();
		Intent start = new Intent(app, RegistActivityStep2.class).putExtra("uname", phone).putExtra("user", user);
		RegistActivityStep2 s2 = Robolectric.buildActivity(RegistActivityStep2.class, start).setup().get();
		setTop(RegistActivityStep2.class);
		// ids and values are parallel by index; index 3, the driver's name, is empty so the step's
		// hint toast is expected.
		int[] ids = { R.id.car_num, R.id.car_ownner, R.id.car_reg_date, R.id.driver_name, R.id.driver_card_id,
				R.id.driving_licence_date, R.id.car_color, R.id.car_model };
		String[] values = { "京A 12345", "张 三", "2015-03-01", "", "110101199001011234", "2021-06-30", "白色", "大众 帕萨特" };
		for (int i = 0; i < ids.length; i++) {
			text(s2, ids[i], values[i]);
		}
		s2.findViewById(R.id.next_step).performClick();
		assertEquals(s2.getString(R.string.driver_name_input_hint), ShadowToast.getTextOfLatestToast());

		text(s2, R.id.driver_name, "张三");
		s2.findViewById(R.id.next_step).performClick();
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(RegistActivityStep3.class.getName(), next.getComponent().getClassName());
		assertEquals(phone, next.getStringExtra("uname"));
		assertEquals(user.passport, ((UserBean) next.getSerializableExtra("user")).passport);

		// getMyInfo is asked with the newly registered user's passport, set on NetAdapter's static
		// field by reflection.
		setStatic(NetAdapter.class, "mPassport", user.passport);
		MyInfoBean info = app.getBeanFromJson(reply(h -> NetAdapter.getMyInfo(app, h)), MyInfoBean.class);
		assertEquals("京A 12345", info.carnum);
		assertEquals("张三", info.name);
	}

	@Test
	public void step3TakesFourPhotosUploadsThemAndOpensMain() throws Exception {
		UserBean user = registered();
		// Step two's car details are sent directly, so step three starts from a user who has
		// finished it.
		reply(h -> NetAdapter.uploadDriverBaseInfo(app, user.passport, "京B 22222", "李四", "2016-01-01", "李四",
				"110101199001015678", "2022-01-01", "黑色", "丰田", h));
		// Mounted external storage and the media provider below let the camera branch of pick run.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
		Intent start = new Intent(app, RegistActivityStep3.class).putExtra("uname", phone).putExtra("user", user);
		RegistActivityStep3 s3 = Robolectric.buildActivity(RegistActivityStep3.class, start).setup().get();
		setTop(RegistActivityStep3.class);
		// Only the ID card goes through the gallery; the other three use the camera branch.
		pick(s3, R.id.img_id_card, true);
		pick(s3, R.id.img_car_licence, false);
		pick(s3, R.id.img_driving_licence, false);
		s3.findViewById(R.id.finish).performClick();
		// Three pictures are not enough, so finishing is refused with the missing-car-photo tip.
		assertEquals(s3.getString(R.string.carpic_empty_tip), ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the preview's shake ends
		pick(s3, R.id.img_car_photo, false);

		shadowOf(app).clearNextStartedActivities(); // the gallery, camera and crop intents
		s3.findViewById(R.id.finish).performClick();
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(s3.getString(R.string.driver_info_finished), ShadowToast.getTextOfLatestToast());
		// Finishing leaves the registered user's passport as the app's current one.
		assertEquals(user.passport, NetAdapter.getPassport(app));
		MyInfoBean info = app.getBeanFromJson(reply(h -> NetAdapter.getMyInfo(app, h)), MyInfoBean.class);
		// Status 1 is what the server reports once the uploads are stored.
		assertEquals(1, info.status);
		// the server serves back each picture as the app sent it: the compressed crop of its preview
		Field f = RegistActivityStep3.class.getDeclaredField("uploadedImgPath");
		f.setAccessible(true);
		DriverBaseImgsUploadedBean urls = (DriverBaseImgsUploadedBean) f.get(s3);
		String[] stored = { urls.upic, urls.caridpic, urls.dpic, urls.carpic };
		int[] views = { R.id.img_id_card, R.id.img_car_licence, R.id.img_driving_licence, R.id.img_car_photo };
		for (int i = 0; i < 4; i++) {
			// The app's copy of each picture is named from the phone and the preview's view id,
			// e.g. phone "13800000000" with id 2131230000 gives
			// "img/share_pub_138000000002131230000.jpg".
			byte[] sent = Files.readAllBytes(new File(app.getFilesDir(), "img/share_pub_" + phone + views[i] + ".jpg").toPath());
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			// The stored picture is read back through its URL byte by byte and compared with the
			// app's file.
			try (InputStream in = new URL(stored[i]).openStream()) {
				for (int b; (b = in.read()) >= 0;) {
					got.write(b);
				}
			}
			assertArrayEquals(sent, got.toByteArray());
		}
	}

	/** One preview's picture, as the user and the system give it: menu, gallery or camera, then crop. */
	private void pick(RegistActivityStep3 s3, int viewId, boolean gallery) throws Exception {
		ImageView view = (ImageView) s3.findViewById(viewId);
		Drawable placeholder = view.getDrawable();
		view.performClick();
		// Menu item 0 is the gallery, item 1 the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(gallery ? 0 : 1);
		ShadowActivity.IntentForResult source = shadowOf(s3).getNextStartedActivityForResult();
		Intent data = null;
		if (gallery) {
			assertEquals(Intent.ACTION_GET_CONTENT, source.intent.getAction());
			File file = new File(app.getCacheDir(), "gallery.png");
			writeImage(file, 800, 600);
			// A gallery result carries the picked file's URI as its data.
			data = new Intent().setData(Uri.fromFile(file));
		} else {
			// The camera writes to the URI the app passed in EXTRA_OUTPUT, and its result carries
			// no data.
			writeImage(new File(((Uri) source.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 800, 600);
		}
		shadowOf(s3).receiveResult(source.intent, Activity.RESULT_OK, data);
		// A second of looper time lets the app process the result and start the crop.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ShadowActivity.IntentForResult crop = shadowOf(s3).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The crop output is written at 640x405, so it differs from the 800x600 source in both
		// size and colour.
		writeImage(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 640, 405);
		shadowOf(s3).receiveResult(crop.intent, Activity.RESULT_OK, null);
		waitUntil(() -> view.getDrawable() != placeholder);
	}

	/** The device's media provider, as far as a camera intent for an app of target 22 asks it: the file's scan. */
	public static class MediaScan extends ContentProvider {
		/**
		 * Returns a bundle whose EXTRA_STREAM is a file URI for the path given as arg; the other
		 * methods do nothing and return null or 0.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String s, String[] a) {
			return 0;
		}
	}

	private static void writeImage(File file, int w, int h) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The fill colour comes from the size: 800x600 gives rgb(32, 88, 90) and 640x405 gives
		// rgb(128, 149, 90).
		bitmap.eraseColor(Color.rgb(w % 256, h % 256, 90));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Only a name ending in ".png" is written as PNG; any other name is written as JPEG at
			// quality 90.
			bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private UserBean registered() throws Exception {
		// A registration code must be requested first, because reg takes the code the server last
		// issued for this phone.
		reply(h -> NetAdapter.sendCode(app, "reg", phone, "0", h));
		String body = reply(h -> NetAdapter.reg(app, phone, password, server.lastCode(phone), "", h));
		return app.getBeanFromJson(body, UserBean.class);
	}

	/**
	 * The view must be an EditText; any other type fails the cast.
	 */
	static void text(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}
}
