/*
 * A splash activity that checks for a newer game library before starting the game. On create and
 * on each restart it starts a background task that fetches an update descriptor XML from a
 * configured URL, parses it with MyXmlHandler into a DownFileInfo, and compares its version with
 * the bundled version string. On first install the bundled library asset is copied into place and
 * recorded through Dao. When the server version is newer and not marked complete, a zip is
 * downloaded to external storage, resuming from a stored byte count, and then unzipped. The task's
 * integer result either launches the game activity or shows an error text, and stopping the
 * activity cancels the task.
 */
package com.galvatro.longba.cmge;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvatro.lb360.com.R;
import com.galvatro.lib.Dao;
import com.galvatro.lib.DownFileInfo;
import com.galvatro.lib.FileUtils;
import com.galvatro.lib.HttpDownloader;
import com.galvatro.lib.Logout;
import com.galvatro.lib.MyXmlHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Logo extends Activity {

	private TextView tv_logo;
	private ProgressBar pb_logo;
	private LinearLayout llayout_logo;
	private TextView tvll_msglogo;

	private static final String TAG = "logo";

	/**
	 * Holds the task currently running. onStop cancels it, which relies on getdowninfo having
	 * already run in onCreate.
	 */
	private begincheckinfoFromNetwork infofromNetwork;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logo_layout);
		FindView();
		getdowninfo();

	}

	private void FindView() {
		tv_logo = findViewById(R.id.tv_logo);
		pb_logo = findViewById(R.id.pb_logo);
		llayout_logo = findViewById(R.id.llayout_logo);
		tvll_msglogo = findViewById(R.id.tvll_msglogo);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A new task instance is needed here because an AsyncTask runs only once and the previous
		// one was cancelled in onStop.
		getdowninfo();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancelling interrupts the worker, and the download loop stops at its next isCancelled
		// check. A cancelled AsyncTask gets onCancelled rather than onPostExecute, so no result
		// text is shown.
		infofromNetwork.cancel(true);

	}

	/**
	 * Called from the worker thread as well, so the toast is posted to the UI thread.
	 */
	public void showMsg(final String string) {
		// Toast 只能在主线程中创建
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(Logo.this, string, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void startGameActivity() {
		Intent intent = new Intent();
		intent.setClass(Logo.this, happysanguoandroid.class);
		Logo.this.startActivity(intent);
		// Finishing removes the splash from the back stack, so Back from the game does not return
		// here.
		Logo.this.finish();
	}

	private void getdowninfo() {
		infofromNetwork = new begincheckinfoFromNetwork();
		// The integer argument is not read by doInBackground.
		infofromNetwork.execute(0);
	}

	class begincheckinfoFromNetwork extends
			AsyncTask<Integer, String, Integer> {

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			tv_logo.setText("获取更新信息...");
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);

			// values[0] picks the kind of update. "0" sets the status text to values[1]. "1"
			// reveals the bar, sets its max to values[1] (the descriptor's file size) and the
			// message to values[2]. "2" sets the progress to values[1] bytes and the text to
			// values[2]. The numbers arrive as strings and are parsed back here.
			switch (Integer.valueOf(values[0])) {
			case 0:
				tv_logo.setText(values[1]);
				break;
			case 1:
				pb_logo.setVisibility(View.VISIBLE);
				llayout_logo.setVisibility(View.VISIBLE);
				pb_logo.setMax(Integer.valueOf(values[1]));
				tvll_msglogo.setText(values[2]);
				break;
			case 2:
				pb_logo.setProgress(Integer.valueOf(values[1]));
				tv_logo.setText(values[2]);
				break;
			default:
				break;
			}

		}

		@Override
		protected Integer doInBackground(Integer... params) {
			System.out.println("下载开始");
			Logout.setdebuglogout(Logo.TAG, "下载开始");
			HttpDownloader httpDownloader = new HttpDownloader();
			Dao dao = new Dao(Logo.this);

			try {
				String str = httpDownloader
						.download(getString(R.string.downlibURL));
				Log.d("url", getString(R.string.downlibURL));

				// A null or empty body yields -1, which is shown as a network failure.
				if (str != null && !str.isEmpty()) {
					MyXmlHandler myXmlHandler = new MyXmlHandler();
					SAXParserFactory factory = SAXParserFactory.newInstance();
					SAXParser parser = factory.newSAXParser();
					XMLReader xmlReader = parser.getXMLReader();
					// External entities named in the XML resolve to empty input instead of being
					// fetched.
					xmlReader.setEntityResolver(new EntityResolver() {
						@Override
						public InputSource resolveEntity(String publicId,
								String systemId) {
							// 不加载外部实体
							return new InputSource(new StringReader(""));
						}
					});
					xmlReader.setContentHandler(myXmlHandler);
					xmlReader.parse(new InputSource(new StringReader(str)));
					DownFileInfo downloadFileInfo = myXmlHandler
							.getDownFileInfo();

					if (downloadFileInfo == null) {
						return -2;
					}
					String curversion = downloadFileInfo.getsVersion();

					// No row stored under the bundled version string is treated as a first
					// install.
					if (dao.selectDb(getString(R.string.version_so)) == null) {
						// 初次安装
						try {
							AssetManager am = getAssets();
							InputStream fISo = am.open("lib/libgame.so");// 获取文件的字节流

							// 判断sd卡容量是否足够
							int cap = fISo.available();
							long capAvali = FileUtils.readSystem();
							if (cap >= capAvali) {
								fISo.close();
								return -4;// "内存空间不足"
							}
							publishProgress("0", "第一次安装游戏正在准备资源，请稍后");
							boolean isConDown = FileUtils.copyFile(fISo, "libgame.so",Logo.this);
							fISo.close();
							// The row is stored under the bundled version, with flag -1 when the
							// copy succeeded and 0 when it failed. Flag -1 is what the completion
							// check below reads as done.
							if (isConDown) {
								downloadFileInfo.setIsConDown(-1);
								downloadFileInfo.setsVersion(getString(R.string.version_so));
								dao.addDb(downloadFileInfo);
								publishProgress("0", "资源准备完毕");
							} else {
								downloadFileInfo.setIsConDown(0);
								downloadFileInfo.setsVersion(getString(R.string.version_so));
								dao.addDb(downloadFileInfo);
								publishProgress("0", "资源安装失败");
							}

						} catch (Exception e) {
							// Asset failures are only logged, and the flow goes on to the server
							// version check.
							Log.d(Logo.TAG, "getassets err!");
						}
					}
					
					DownFileInfo downFileInfoFromDb = dao
							.selectDb(curversion);

					// A row for the server version with flag -1 means that version is fully
					// installed, so 0 is returned and the game starts.
					if (downFileInfoFromDb == null
							|| downFileInfoFromDb.getIsConDown() != -1) {
						// compareTo compares strings character by character. For example, "1.9" vs
						// "1.10" compares '9' with '1' at index 2, so "1.9" counts as greater.
						if (curversion.compareTo(Logo.this
								.getString(R.string.version_so)) > 0) {
							/**
							 * 大于当前版本，下载
							 * */
							long downloadedSize = 0;
							publishProgress("0", "准备更新资源");
							HttpURLConnection httpConnection = null;
							InputStream is = null;
							FileOutputStream fos = null;
							// A stored row supplies the resume offset: the bytes already written
							// by an earlier run.
							if (downFileInfoFromDb != null) {
								downloadedSize = downFileInfoFromDb
										.getiCompeleteSize();
							}

							// A first attempt gets a row with flag 0, so later progress updates
							// have a row to write to.
							if (downFileInfoFromDb == null) {
								downloadFileInfo.setsVersion(curversion);
								downloadFileInfo.setIsConDown(0);
								dao.addDb(downloadFileInfo);
							}

							String filePath = getApplication()
									.getPackageManager().getApplicationInfo(
											getApplication().getPackageName(),
											0).dataDir;

							String status = Environment.getExternalStorageState();// 获取SD卡的状态

							if (Environment.MEDIA_MOUNTED.equals(status)) {// 判断SD卡是否存在
								File pathFile = new File(
										android.os.Environment
												.getExternalStorageDirectory(),
										".galvatro_longzhan"+File.separator+
												"lib"+File.separator );
								File finalFile = new File(pathFile.getPath(),
										"libgame.zip");// 下载文件的保存路径

								if (!pathFile.exists()) {
									pathFile.mkdirs();
								}
								// An existing zip is kept only when a row exists (a resume). With
								// no row it is deleted and recreated empty.
								if (finalFile.exists()) {

									if (downFileInfoFromDb == null) {
										if (finalFile.delete()) {
											finalFile.createNewFile();
										}
									}

								} else {
									finalFile.createNewFile();
								}

								try {
									httpConnection = (HttpURLConnection) new URL(
											downloadFileInfo.getsUrl())
											.openConnection();
									httpConnection.setRequestProperty(
											"User-Agent", "PacificHttpClient");
									// The range header asks for the rest of the file; for example,
									// a stored 1048576 sends "bytes=1048576-".
									if (downloadedSize > 0) {
										httpConnection.setRequestProperty(
												"RANGE",
												"bytes=" + downloadedSize + "-");
									}
									httpConnection.setConnectTimeout(10000);
									httpConnection.setReadTimeout(20000);
									long filesize = httpConnection.getContentLength();
									
									// The bar's max comes from the descriptor's declared size, not
									// from the response's content length.
									publishProgress("1",
											String.valueOf(downloadFileInfo
													.getiFileSize()),
											downloadFileInfo.getMessage());
									if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
										return -1;
									}
									// Any status other than 206 means the server sent the whole
									// file, so the offset resets and the file is opened without
									// append.
									if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
										downloadedSize = 0;// 整个文件：从头写
									}
									is = httpConnection.getInputStream();
									fos = new FileOutputStream(finalFile, downloadedSize > 0);
									byte[] buffer = new byte[1024 * 4];// 读取缓冲区
									int readsize = 0;//

									// 格式化
									NumberFormat nf = NumberFormat
											.getNumberInstance();
									nf.setMaximumIntegerDigits(2);// 整数部分最多取2位

									// For each chunk the loop writes the bytes, advances the
									// counter, publishes the text, and persists the complete size
									// with flag 1. This lets an interrupted run resume on a later
									// start.
									while ((readsize = is.read(buffer)) > 0) {
										if (isCancelled()) {
											break;
										}

										fos.write(buffer, 0, readsize);
										downloadedSize += readsize;
										StringBuilder tempstr = new StringBuilder();
										tempstr.append(nf
												.format(downloadedSize / 1024.0 / 1024.0));
										tempstr.append("MB/");
										tempstr.append(nf
												.format(downloadFileInfo
														.getiFileSize() / 1024.0 / 1024.0));
										tempstr.append("MB");
										publishProgress("2",
												String.valueOf(downloadedSize),
												tempstr.toString());

										downloadFileInfo
												.setiCompeleteSize(downloadedSize);
										downloadFileInfo.setIsConDown(1);
										dao.updataDb(downloadFileInfo);
									}
									if (isCancelled()) {
										return -7;// 用户取消
									}
									// Free space is checked after the download and before
									// unzipping, against the declared size rather than the bytes
									// received.
									if (downloadFileInfo.getiFileSize() < FileUtils
											.readSystem()) {
										if (FileUtils.upZipFile(finalFile,
												"libgame.so", Logo.this)) {
											// Flag -1 marks this version complete, so the next
											// launch skips the download.
											downloadFileInfo.setIsConDown(-1);
											dao.updataDb(downloadFileInfo);
											return 0;
										} else {
											return -8; // "SD文件读写失败";
										}
									} else {
										return -4; // "内存空间不足";
									}
								} catch (Exception e) {
									Logo.this.showMsg("下载资源异常");
									return -6;// "下载资源异常";
								} finally {
									if (httpConnection != null) {
										httpConnection.disconnect();
									}
									if (is != null) {
										is.close();
									}
									if (fos != null) {
										fos.close();
									}
								}

							} else {
								Logo.this.showMsg("SD卡不存在");
								return -5; // "SD卡不存在"
							}
						} else {
							// 服务器上的版本不大于本地的版本
							return 0;
						}
					} else {
						return 0;
					}
				} else {
					return -1;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				System.out.println("异常");
				return -3;
			} finally {
				System.out.println("执行");
				dao.CloseDb();
			}

			return -3;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// 0 covers both a completed update and the cases where no download was needed. -7
			// shows nothing.
			switch (result) {
			case 0:// 更新成功
				startGameActivity();
				break;
			case -1: // 连接网络失败
				tv_logo.setText("连接网络失败，请检查是否连接了网络");
				break;
			case -2: // 解析文件失败
				tv_logo.setText("解析文件失败，请联系客服提交bug");
				break;
			case -3: // 未知异常;
				tv_logo.setText("未知异常，请联系客服提交bug");
				break;
			case -4:
				// "内存空间不足";
				tv_logo.setText("内存空间不足");
				break;
			case -5: // "SD卡不存在"
				tv_logo.setText("SD卡不存在");
				break;
			case -6: // "下载资源异常";
				tv_logo.setText("下载资源异常");
				break;
			case -7: // "用户取消";
				break;
			case -8: // "SD文件读写失败";
				tv_logo.setText("SD文件读写失败");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Fetches and parses the same descriptor with the activity set as the handler's context. The
	 * parsed info is not read afterwards in this method.
	 */
	class getMsgRunable implements Runnable {

		@Override
		public void run() {

			HttpDownloader httpDownloader = new HttpDownloader();

			try {
				String str = httpDownloader
						.download(getString(R.string.downlibURL));
				MyXmlHandler myXmlHandler = new MyXmlHandler();
				myXmlHandler.setContext(Logo.this);
				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser parser = factory.newSAXParser();
				XMLReader xmlReader = parser.getXMLReader();
				xmlReader.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId,
							String systemId) {
						// 不加载外部实体
						return new InputSource(new StringReader(""));
					}
				});
				xmlReader.setContentHandler(myXmlHandler);
				xmlReader.parse(new InputSource(new StringReader(str)));
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
		}

	}

}
