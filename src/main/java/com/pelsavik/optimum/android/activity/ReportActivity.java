/*
 * Requests an HTML report from OptimumProxy for the JSON passed in the "report" extra, shows it in
 * a WebView, and lets the user mail it as a PDF. The send menu item starts hidden and is shown
 * from onPageFinished, so sending only works once webView exists and has loaded. Sending captures
 * the whole WebView into one bitmap on the UI thread. A background task slices that bitmap into
 * page-sized PNGs on external storage, assembles them into an iText PDF and deletes the PNGs. Back
 * on the UI thread, a mail intent is opened with the PDF attached.
 */
package com.pelsavik.optimum.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfWriter;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.OptimumProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends AppCompatActivity
{
	ReportActivity me = this;
	WebView webView;
	MenuItem sendViaMailItem;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.report_menu, menu);
		// The reference is kept so the WebViewClient can reveal the item once the page has loaded.
		sendViaMailItem = menu.findItem(R.id.action_send_via_mail).setVisible(false);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retValue = true;
		
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
		} else if (id == R.id.action_send_via_mail) {
			sendPdfReport();
		} else {
			retValue = super.onOptionsItemSelected(item);
		}
		
		return retValue;
	}
	
	private void sendPdfReport()
	{
		// The loader stays visible until the mail intent is started or PDF creation fails.
		findViewById(R.id.report_loader).setVisibility(View.VISIBLE);

		// create bitmap screen capture
		webView.buildDrawingCache();
		// The bitmap height is content height times scale, so it covers the whole scrolled
		// document, not just the visible part. For example, content height 2000 at scale 1.5 gives
		// 3000 px.
		final Bitmap bitmap = Bitmap.createBitmap(
				webView.getWidth(),
				(int) (webView.getContentHeight() * webView.getScale()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		webView.draw(canvas);
		final ReportActivity activity = this;

		@SuppressLint("StaticFieldLeak")
		AsyncTask<Void, Void, File> asyncTask = new AsyncTask<Void, Void, File>()
		{
			@Override
			protected File doInBackground(Void... voids)
			{
				// Runs off the UI thread and only touches the captured bitmap and files, not
				// views.
				File pastMyPdf = activity.saveWebViewAsPdf(bitmap);
				return pastMyPdf;
			}
			
			@Override
			protected void onPostExecute(File result)
			{
				File pastMyPdf = result;
				// A null result means saveWebViewAsPdf caught an IOException or DocumentException,
				// so only the loader is hidden and no mail is offered.
				if (pastMyPdf == null) {
					findViewById(R.id.report_loader).setVisibility(View.GONE);
					return;
				}

				//TODO mettere stringhe in file di configurazione lingue
				String emailIntentSubject = "Report " + getResources().getString(R.string.app_name) + " " +
									new SimpleDateFormat("dd/MM/yy").format(new Date());

				// prepare mail intent
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				// A SENDTO selector with an empty mailto address limits the choice to mail apps and
				// leaves the recipient to the user; the SEND action carries the attachment.
				Uri mailUri = Uri.fromParts("mailto", "", null);

				sendIntent.setSelector(new Intent(Intent.ACTION_SENDTO).setData(mailUri));
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailIntentSubject);
				sendIntent.putExtra(Intent.EXTRA_TEXT, "");
				// The PDF is attached as a file: URI pointing into external storage.
				sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pastMyPdf));

				sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				me.startActivity(sendIntent);
				findViewById(R.id.report_loader).setVisibility(View.GONE);
			}
		};
	
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}
	private File saveWebViewAsPdf(Bitmap screenshot)
	{
		try {
			// prepare output name and temp directory
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			String filename = "REPORT_" + timeStamp +".pdf";
			String screenshotHiddenFolder = ".temp_pdf_dir";
			File externalStorageDirectory = Environment.getExternalStorageDirectory();
			File screenshotsDirectory = new File(
					externalStorageDirectory.getAbsolutePath() + "/" + screenshotHiddenFolder + "/");
			screenshotsDirectory.mkdirs();
			
			// add .nomedia file in order to avoid jpgs and pngs being shown in gallery.
			File nomedia = new File(screenshotsDirectory.getAbsolutePath() + "/", ".nomedia");
			if (!nomedia.exists()) {
				nomedia.createNewFile();
			}
			
			// The printable area is 85% of the A4 width and 80% of the A4 height. With iText's A4
			// of 595x842 points, that is 505.75 wide, and height/width is about 1.332.
			double pageWidth = PageSize.A4.getWidth() * 0.85;
			double pageHeightToWithRelation = (PageSize.A4.getHeight() * 0.8) / pageWidth;
			
			int totalSize = screenshot.getHeight();
			int currPos = 0;
			int currPageCount = 0;
			int sliceX = 0;
			int sliceWidth = screenshot.getWidth();
			// Each slice keeps the printable area's proportions. For a 1080 px wide capture:
			// round(1080 × 1.332) = 1438 px per page.
			int sliceHeight = (int)Math.round(sliceWidth*pageHeightToWithRelation);
			
			// Stops after 200 pages, so a longer capture is cut off at the end.
			while (totalSize > currPos && currPageCount < 200) {
				
				currPageCount++;
				
				// create one file page png
				Bitmap b = Bitmap.createBitmap(
						screenshot, sliceX, currPos, sliceWidth, Math.min(sliceHeight, totalSize - currPos));
				// Pages are numbered from 1 and read back below by the same names. Files from an
				// earlier run with the same names are overwritten.
				FileOutputStream fos = new FileOutputStream(new File(screenshotsDirectory, "pdf-page-" + currPageCount + ".png"));
				b.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
				
				// update loop values
				currPos += sliceHeight;
				b.recycle();
			}
			
			// create output PDF file
			Document document;
			document = new Document();
			File filePdf = new File(externalStorageDirectory.getAbsolutePath() + "/" + filename);
			if (filename.contains("/")) {
				new File(filePdf.getAbsolutePath().substring(0, filePdf.getAbsolutePath().lastIndexOf("/"))).mkdirs();
			}
			PdfWriter.getInstance(document, new FileOutputStream(filePdf));
			document.open();
			
			// add all images to pdf document
			Image tempImg;
			File f;
			for (int i = 1; i <= currPageCount; i++) {
				f = new File(screenshotsDirectory, "pdf-page-" + i + ".png");
				tempImg = Image.getInstance(f.getAbsolutePath());
				// The huge height bound leaves width as the only limit, so every slice is scaled
				// to pageWidth. Its proportions then keep it within the page height.
				tempImg.scaleToFit((float)pageWidth, 9999F);
				tempImg.setAlignment(Image.ALIGN_CENTER);
				document.add(tempImg);
				// Starting a new page after each image gives one slice per PDF page.
				document.newPage();
			}
			
			document.close();
			
			// delete temp files
			for (int i = 1; i <= currPageCount; i++) {
				f = new File(screenshotsDirectory, "pdf-page-" + i + ".png");
				f.delete();
			}
			
			return filePdf;
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// This must run before any WebView is created, so it comes before setContentView.
				// It lets draw() render the off-screen parts of the page for the capture.
				WebView.enableSlowWholeDocumentDraw();
		}
		
		setContentView(R.layout.report);
		
		Intent data = getIntent();
		String reportString = data.getStringExtra("report");
		JSONObject report = null;
		try {
			report = new JSONObject(reportString);
		} catch (JSONException e) {
			// On a parse failure, report stays null and is passed to startLoadReport as it is.
			e.printStackTrace();
		}

		OptimumProxy.getInstance().startLoadReport(
				this,
				new OptimumProxy.HtmlResultCallback() {
					@Override
					public void call(String html)
					{
						// A null html leaves the WebView and the send item hidden.
						if (html != null) {
							webView = (WebView) findViewById(R.id.report_webview);
							webView.getSettings().setJavaScriptEnabled(true);
							webView.getSettings().setBuiltInZoomControls(true);
							webView.getSettings().setDisplayZoomControls(false);
							webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
							webView.setDrawingCacheEnabled(true);
							webView.loadData(html, "text/html", "UTF-8");
							webView.setWebViewClient(new WebViewClient() {
								@Override
								public void onPageFinished(WebView view, String url)
								{
									super.onPageFinished(view, url);
									// The options menu may not exist yet when the page finishes,
									// so the item is only shown if it has been created.
									if (sendViaMailItem != null) {
										sendViaMailItem.setVisible(true);
									}
								}
							});
							webView.setVisibility(View.VISIBLE);
						}
					}
 				},
				report);
	}
}
