/*
 * Lets the user pick a picture from the gallery or take one with the camera, crops it to a square
 * and uploads it, passing the server's reply back to the hosting activity. showAlertView stores
 * the upload URL and callback name and opens a chooser. The activity must forward its results to
 * onActivityResult, which sends gallery and camera images to the crop step and the cropped file to
 * a background upload. The upload thread posts its outcome to the handler, and every step shares
 * the two static files chosen at construction.
 */
package cn.net.melrevik.portal.mobile.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import cn.net.melrevik.portal.mobile.activity.PluginDetailsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UpLoadPicUtils {
	
	/* 头像名称 */
	private static File IMAGE_FILE_NAME;
	
	/**
	 * Receives the cropped PNG and is the file that gets uploaded; its name shares the UUID of
	 * IMAGE_FILE_NAME, e.g. abc.png and abc_location.png.
	 */
	private static File IMAGE_FILE_LOCATION;

	/* 请求识别码 */
	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int RESULT_REQUEST_CODE = 2;
	
	private Activity mActivity;
	
	private String upUrl, callBack;
	
	private AlertDialog choiceDialog;
	
	protected ProgressDialog progressDialog;
	
	private float scale;
	
	/**
	 * Both outcomes close the progress dialog first. Code 0 carries the server response as the
	 * picture URL and needs the host to be a PluginDetailsActivity, since the cast fails
	 * otherwise; code 1 only shows a failure toast.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			progressDialog.dismiss();
			switch (msg.what) {
			case 0:
				String picUrl=msg.obj.toString();
				((PluginDetailsActivity) mActivity).callBack(callBack, picUrl);
				break;
			case 1:
				Toast.makeText(mActivity, "上传失败", Toast.LENGTH_SHORT).show();
				break;
			}
			
		}
	};

	public UpLoadPicUtils(Activity activity) {
		this.mActivity = activity;
		resetPath();
		progressDialog = new ProgressDialog(mActivity);
		progressDialog.setMessage("正在上传，请稍候....");
	}

	/* 从相册获取 */
	private void choiceFromAlbum() {
		Intent intentFromGallery = new Intent();
		// 设置文件类型
		intentFromGallery.setType("image/*");
		intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
		mActivity.startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
	}

	/* 从相机获取 */
	private void choiceFromCamera() {
		Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 判断存储卡是否可以用，可用进行存储
		if (hasSdcard()) {
			// The camera writes the full image to IMAGE_FILE_NAME only when storage is mounted.
			// Otherwise the camera result branch stores the returned thumbnail in that file.
			intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(IMAGE_FILE_NAME));
		}
		mActivity.startActivityForResult(intentFromCapture,
				CAMERA_REQUEST_CODE);
	}
	
	/**
	 * Called only from the constructor, so one instance reuses the same two file names for every
	 * pick. The external cache is used when storage is mounted, the app's internal cache
	 * otherwise.
	 */
	private void resetPath() {
		String temp = UUID.randomUUID().toString();
		if (hasSdcard()) {
			IMAGE_FILE_NAME = new File(mActivity.getExternalCacheDir(),temp+".png");
			IMAGE_FILE_LOCATION = new File(mActivity.getExternalCacheDir(),temp+"_location.png");
		} else {
			IMAGE_FILE_NAME = new File(mActivity.getCacheDir(),temp+".png");
			IMAGE_FILE_LOCATION = new File(mActivity.getCacheDir(),temp+"_location.png");
		}
	}

	private boolean hasSdcard() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	private void startPhotoZoom(Uri uri) {
		if(uri == null){
			Log.i("tag", "The uri is not exist.");
		}
		// Asks for a 1:1 crop scaled to 320 by 320 and written as PNG to IMAGE_FILE_LOCATION; the
		// second return-data put replaces the first, so the image comes back through that file.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
    	intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
    	intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("return-data", true);
    		
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(IMAGE_FILE_LOCATION));
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
		mActivity.startActivityForResult(intent, RESULT_REQUEST_CODE);
	}
	// 上传图片
	private class UpLoadPic implements Runnable {
		private File file;
		public UpLoadPic(File file) {
			this.file = file;
		}
		@Override
		public void run() {
			// The single upload part is keyed by the file's own name.
			Map<String, File> params = new HashMap<String, File>();
			//获得file名字和file
			params.put(file.getName(), file); 
			Log.i("Dream", file.getAbsolutePath());
			final Message message = Message.obtain();
			try {
				String response = HttpUpload.post(upUrl, null,
						params);
				// what 0 on success and 1 on IOException match the handler's two cases.
				message.what=0;
				message.obj=response;
			} catch (IOException e) {
				e.printStackTrace();
				message.what=1;
			}
			handler.sendMessage(message);
		}
	}
	public void showAlertView(float scale, String url, String callBack) {
		this.scale = scale;
		this.upUrl = url;
		this.callBack = callBack;

		// The chooser is built once and reused; its listener still picks up the URL and callback
		// stored above on each call.
		if (choiceDialog == null) {
			String[] values = { "相册", "相机" };
			choiceDialog = new AlertDialog.Builder(mActivity).setTitle("选择方式")
					.setItems(values, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							// 相册
							case 0:
								choiceFromAlbum();
								break;
							// 相机
							case 1:
								choiceFromCamera();
								break;
							default:
								break;
							}
						}
					}).create();
			choiceDialog.show();
		}else {
			choiceDialog.show();
		}

	}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 用户没有进行有效的设置操作，返回
		if (resultCode == Activity.RESULT_CANCELED) {
			return;
		}
		
		switch (requestCode) {
		case IMAGE_REQUEST_CODE:
			startPhotoZoom(data.getData());
			break;
		case CAMERA_REQUEST_CODE:
			// Without mounted storage the camera was given no output file, so the thumbnail bitmap
			// from the data extra is saved as PNG into IMAGE_FILE_NAME before cropping.
			if (!hasSdcard()) {
				Bitmap photo = data.getParcelableExtra("data");
				try (FileOutputStream out = new FileOutputStream(IMAGE_FILE_NAME)) {
					photo.compress(Bitmap.CompressFormat.PNG, 100, out);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			startPhotoZoom(Uri.fromFile(IMAGE_FILE_NAME));
			break;
		case RESULT_REQUEST_CODE:
			// The progress dialog stays up until the handler dismisses it after the upload thread
			// finishes.
			progressDialog.show();
			new Thread(new UpLoadPic(IMAGE_FILE_LOCATION)).start();
			break;
		}
	}
}
