/*
 * Tests the QR scanner opened from my page by feeding it bitmaps as camera frames. qrCode draws a
 * real code with zxing's QRCodeWriter, so the app's decoder reads the same format it would read
 * from a camera. One test scans a link and checks that it opens in FaqWebViewActivity with the
 * user's token added. The other feeds a blank frame first, then a frame with a code, and finally
 * leaves the scanner without scanning anything.
 */
package com.dalmetia.ricedonate.main.page;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.webkit.WebView;

import com.dalmetia.ricedonate.other.qrcode.CaptureActivity;
import com.dalmetia.ricedonate.web.FaqWebViewActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import device.Phone;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class QrScanTest {

	/** A QR code of text drawn by zxing's own writer, black on white. */
	static Bitmap qrCode(String text) throws Exception {
		// Encodes at a requested 240 by 240; the bitmap is then sized from the matrix's own width
		// and height.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
		for (int y = 0; y < m.getHeight(); y++) {
			// A set module becomes a black pixel and an unset one a white pixel, giving
			// dark-on-light contrast.
			for (int x = 0; x < m.getWidth(); x++) b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
		}
		return b;
	}

	@Test
	public void scanAQrCodeFromMyPageAndOpenItsLink() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = MyPageTest.openMyPage(server);
		phone.click("ib_qrcode").waitQuiet();
		assertEquals(CaptureActivity.class, phone.current().getClass());

		String link = "http://www.charity.example/invite?code=R80001";
		// Hands the bitmap to the scanner as if the camera had captured it.
		phone.cameraSees(qrCode(link)).waitQuiet();
		assertEquals(FaqWebViewActivity.class, phone.current().getClass());
		assertEquals(link, phone.current().getIntent().getStringExtra("web_url"));
		// the app's own pages open with the user's token
		String token = server.last("stuff.php/gettoken").reply().getJSONObject("data").getString("token");
		WebView web = (WebView) phone.find("webview");
		// The link already has a query, so the token is added with & after it.
		assertEquals(link + "&token=" + token, Shadows.shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void aFrameWithNoCodeReturnsNothingAndLeavingTheScannerOpensNothing() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = MyPageTest.openMyPage(server);
		phone.click("ib_qrcode").waitQuiet();

		Bitmap wall = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
		wall.eraseColor(Color.WHITE);
		// A plain white frame holds no code; the scanner stays open instead of closing with an
		// empty result.
		phone.cameraSees(wall).waitQuiet();
		assertEquals(CaptureActivity.class, phone.current().getClass());

		// the scanner keeps looking: the next frame holding a code is read
		phone.cameraSees(qrCode("http://www.charity.example/a")).waitQuiet();
		assertEquals(FaqWebViewActivity.class, phone.current().getClass());
		phone.back().waitQuiet();

		// Records how many screens have been launched so far, so the next check can count exactly
		// what leaving the scanner adds.
		int opened = phone.opened.size();
		phone.click("ib_qrcode").waitQuiet();
		phone.back().waitQuiet();
		assertEquals(UserInfoActivity.class, phone.current().getClass());
		// The only new launch is the scanner itself, so backing out of it opens nothing else.
		assertEquals(opened + 1, phone.opened.size());
	}
}
