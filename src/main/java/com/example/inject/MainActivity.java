/*
 * Acts as a launcher screen that makes sure a game archive and an installable package exist on
 * external storage, then hands the archive to another installed app. On creation it checks for
 * that app by package name and for the archive, and a missing archive brings up a confirmation
 * dialog. Its button starts a worker thread that copies both assets one after the other. Meanwhile
 * two main-thread handlers swap the confirmation for a progress dialog, update it, and close it at
 * the end. The start button either launches the other app with the archive path or starts
 * installing the copied package.
 */
package com.example.inject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends Activity implements View.OnClickListener {

	private Button screenSetBtn = null;
	private Button startGameBtn = null;
	private Button moreGameBtn = null;

	/**
	 * Same path that copyDATFilesFromAssets builds from "data/dcn.bat" by swapping the extension
	 * for ".apk".
	 */
	private String datApkPath = Environment.getExternalStorageDirectory()
			.getPath() + "/qvgame/soft/dcn.apk";
	/**
	 * Same path that copyZIPFilesFromAssets builds from "data/qiqimxd.zip"; onCreate and the start
	 * button both test for this file.
	 */
	private String zipPath = Environment.getExternalStorageDirectory().getPath()
			+ "/qvgame/rom/qiqimxd.zip";
	private final int Release_ziyuan = 0x01;
	private final int Release_finish = 0x02;
	private final int Release_process = 0x03;
	/**
	 * Running byte count that both copy methods add to and never reset, so progress keeps rising
	 * through the archive and then the package.
	 */
	private int file_size = 0;
	/**
	 * Expected total of both assets together; for example 32307418 copied bytes gives
	 * floor(32307418 / 64614835 * 100) = 50 percent.
	 */
	private int file_count_size = 64614835;
	private ProgressBar releaseProgressBar = null;
	private TextView progressTxt1 = null;
	private TextView progressTxt2 = null;

	/**
	 * Runs on the main looper and relies on createDialog having set the progress views. This holds
	 * because Release_ziyuan is queued on the same looper before the worker thread starts.
	 */
	@SuppressLint("HandlerLeak")
	private Handler proHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == Release_process) {
				int process = msg.arg1;
				Log.v("process",""+process);
				releaseProgressBar.setProgress(process);
				progressTxt1.setText(process + "%");
				progressTxt2.setText(process + "/100");
			}
		}

	};

	/**
	 * Release_ziyuan swaps the confirmation dialog for the progress dialog, and Release_finish
	 * closes the progress dialog.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == Release_ziyuan) {
				builderDialog.dismiss();
				createDialog();
			} else if (msg.what == Release_finish) {
				if (dialog != null)
					dialog.dismiss();
			}
		}
	};
	private Dialog dialog = null;
	private Dialog builderDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		screenSetBtn = findViewById(R.id.btn_game_setting);
		startGameBtn = findViewById(R.id.btn_start_game);
		moreGameBtn = findViewById(R.id.btn_more_game);

		screenSetBtn.setOnClickListener(this);
		startGameBtn.setOnClickListener(this);
		moreGameBtn.setOnClickListener(this);

		// getPackageInfo throws NameNotFoundException when the app is absent, so the catch block
		// is the not-installed branch.
		try {
			this.getPackageManager().getPackageInfo("com.dsemu.drasticcnqvs", 0);

			// App present but archive missing: only the resource release is offered.
			if(!new File(zipPath).exists()) {
				releaseAssetsResource();
			}
		} catch (PackageManager.NameNotFoundException e){
			// App absent: the release copies both files and installs the package itself, while an
			// existing archive leads straight to installing the already copied package.
			if(!new File(zipPath).exists()) {
				releaseAssetsResource();
			} else {
				installDatApk(datApkPath);

			}

		}

	}

	private void createDialog() {
		// Guards against building a second dialog and rebinding the progress views if
		// Release_ziyuan arrives again.
		if (dialog == null) {
			dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_layout);
			releaseProgressBar = dialog.findViewById(R.id.releaseProgressBar);
			progressTxt1 = dialog.findViewById(R.id.progressTxt1);
			progressTxt2 = dialog.findViewById(R.id.progressTxt2);
			dialog.show();
		}
	}

	/**
	 * Returns whether the package with the given name is installed.
	 */
	public boolean isAppInstalled(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_game_setting:
			Intent settingIntent = new Intent(this, WebViewActivity.class);
			settingIntent.putExtra("url", "file:///android_asset/help1.html");
			startActivity(settingIntent);
			break;
		case R.id.btn_start_game:

			// Without the archive on disk the click does nothing, even though the app is
			// installed.
			if (isAppInstalled(this, "com.dsemu.drasticcnqvs")) {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName("com.dsemu.drasticcnqvs",
						"com.dsemu.drasticcn.DraSticActivity"));

				File gameFile = new File(zipPath);
				if (gameFile.exists()) {
					intent.putExtra("GAMEPATH", gameFile.getAbsolutePath());
					intent.setAction(Intent.ACTION_VIEW);
					startActivity(intent);
				}
			} else {
				this.installDatApk(datApkPath);
			}
			break;
		case R.id.btn_more_game:
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			// 指定网页的路径
			browserIntent.setData(Uri.parse(getString(R.string.more_game_url)));
			startActivity(browserIntent); // 启动浏览器
			break;

		}
	}

	/**
	 * Asks the user to confirm, then copies the game resources from assets
	 * on a background thread.
	 */
	private void releaseAssetsResource() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("\u6ce8\u610f");
		builder.setMessage("\u5373\u5c06\u91ca\u653e\u6e38\u620f\u8d44\u6e90\uff0c\u53ef\u80fd\u9700\u8981\u51e0\u5206\u949f\u7684\u65f6\u95f4");
		builder.setNegativeButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Queued before the thread starts, so the progress dialog exists before any
				// Release_process message is handled.
				Message message = new Message();
				message.what = Release_ziyuan;
				handler.sendMessage(message);

				new Thread(new Runnable() {
					@Override
					public void run() {
						String zipAssetFile = "data/qiqimxd.zip";
						String datAssetFile = "data/dcn.bat";
						// Both copies run in order on one thread, and the package copy sends
						// Release_finish when it ends, so the dialog closes only after both
						// copies.
						copyZIPFilesFromAssets(MainActivity.this, zipAssetFile);
						copyDATFilesFromAssets(MainActivity.this, datAssetFile);
					}
				}).start();
			}
		});

		builderDialog = builder.show();

	}

	/**
	 * Copies the game zip from assets into the external rom folder.
	 */
	private void copyZIPFilesFromAssets(Context context, String assetsFilePath) {
		String qvgameRom = Environment.getExternalStorageDirectory().getPath()
				+ "/qvgame/rom/";
		File romFile = new File(qvgameRom);

		if (!romFile.exists()) {
			romFile.mkdirs();
		}

		// "data/qiqimxd.zip" splits into ["data", "qiqimxd.zip"], so the target name assumes
		// exactly one folder level in the asset path.
		String[] data = assetsFilePath.split("/");
		String rom = qvgameRom + data[1];
		File file = new File(rom);

		int fileSize = 0;

		try {
			if (file.exists()) {
				FileInputStream fis = new FileInputStream(file);
				// available() serves as the size of the existing file, and any nonzero value skips
				// the copy, so a non-empty file is kept as it is.
				fileSize = fis.available();
				fis.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (fileSize == 0) {
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					// Runs on a worker thread, so the toast has to be shown on the UI thread
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(MainActivity.this, "zip\u6587\u4ef6\u521b\u5efa\u5931\u8d25", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}

			try (InputStream assetsFileInputStream = context.getAssets().open(
						assetsFilePath);
					OutputStream myOutput = new FileOutputStream(file)) {
				byte[] buffer = new byte[1024];
				// read returns -1 at the end of the asset, which ends the loop; each chunk also
				// posts a progress message.
				int length = assetsFileInputStream.read(buffer);
				while (length > 0) {
					myOutput.write(buffer, 0, length);
					file_size += length;
					Message message = new Message();
					message.what = Release_process;
					message.arg1 = (int) Math
							.floor((float) file_size / file_count_size * 100);
					proHandler.sendMessage(message);
					length = assetsFileInputStream.read(buffer);

				}
				myOutput.flush();
			} catch (IOException e) {
				e.printStackTrace();
				// Removes the partial file so that the next launch finds it missing and offers the
				// release again.
				file.delete();
				showReleaseFailed();
			}
		}
	}

	/**
	 * Copies the bundled emulator package from assets into the external soft
	 * folder as an .apk and starts its installation.
	 */
	private void copyDATFilesFromAssets(Context context, String assetsFilePath) {
		String qvgameSoft = Environment.getExternalStorageDirectory().getPath()
				+ "/qvgame/soft/";
		File softFile = new File(qvgameSoft);

		if (!softFile.exists()) {
			softFile.mkdirs();
		}
		// "data/dcn.bat" gives "dcn.bat", then ["dcn", "bat"], so the target becomes
		// ".../qvgame/soft/dcn.apk".
		String apkname = assetsFilePath.split("/")[1];
		String[] apk = apkname.split("\\.");

		String soft = qvgameSoft + apk[0] + ".apk";
		File file = new File(soft);

		int fileSize = 0;

		try {
			if (file.exists()) {
				FileInputStream fis = new FileInputStream(file);
				fileSize = fis.available();
				fis.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (fileSize == 0) {
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			try (InputStream assetsFileInputStream = context.getAssets().open(
						assetsFilePath);
					OutputStream myOutput = new FileOutputStream(file)) {
				byte[] buffer = new byte[1024];
				int length = assetsFileInputStream.read(buffer);
				while (length > 0) {
					myOutput.write(buffer, 0, length);
					file_size += length;
					Message message = new Message();
					message.what = Release_process;
					message.arg1 = (int) Math
							.floor((float) file_size / file_count_size * 100);
					proHandler.sendMessage(message);
					length = assetsFileInputStream.read(buffer);

				}
				myOutput.flush();
				// Installation is requested only after a complete, flushed copy; an IOException
				// skips it.
				installDatApk(file.toString());
			} catch (IOException e) {
				e.printStackTrace();
				file.delete();
				showReleaseFailed();
			}
		}
		// Sent whether the copy ran, was skipped or failed, so the progress dialog is always
		// closed.
		Message message = new Message();
		message.what = Release_finish;
		handler.sendMessage(message);
	}

	/**
	 * Tells the user that a copy failed; called from the worker thread.
	 */
	private void showReleaseFailed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MainActivity.this, R.string.release_failed, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void installDatApk(String datApkPath) {
		File apk = new File(datApkPath);
		// A missing path or a directory is ignored with no message to the user.
		if (apk.exists()) {
			if (apk.isFile()) {
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				// Opens the system package installer with the file URI and the package-archive
				// MIME type.
				installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				installIntent.setDataAndType(Uri.fromFile(apk),
						"application/vnd.android.package-archive");
				startActivity(installIntent);
			}
		}
	}
}
