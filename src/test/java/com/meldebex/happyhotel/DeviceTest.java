/*
 * Checks how MainActivity and its renderer pass device events to the game core: GL frames with a
 * rate cap and a pause gate, battery broadcasts, toasts, multi-touch, the text prompt, and
 * capturing and sharing a screenshot. The test thread drives the renderer by calling its GL
 * callbacks directly with a GL10 proxy. Results are read back as the core lines captured since
 * setup, so counts add up across one test.
 */
package com.meldebex.happyhotel;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.*;

import com.obsavik.util.PhotoManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.*;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

public class DeviceTest extends AppTest
{
	/**
	 * Counts every RenderGame call the core printed since setup's reset, so the count only grows
	 * within a test.
	 */
	static int renders()
	{
		return core("RenderGame(").size();
	}

	@Test
	public void framesStartWithTheCoreAndRunAtMost30PerSecond()
	{
		OpenGLRenderer cRenderer = MainActivity.GetRenderer();
		cRenderer.onSurfaceCreated(GL, null);
		// Creating the surface ends with the core's Initialize call.
		assertEquals("Initialize()", core("").get(core("").size() - 1));
		long lStart = System.currentTimeMillis();
		for (int i = 0; i < 6; i++)
			cRenderer.onDrawFrame(GL);
		// Six frames have five gaps between them. At least 33 ms per gap gives at least 165 ms,
		// which is about 30 frames per second at most.
		assertTrue(System.currentTimeMillis() - lStart >= 5 * 33);
		assertEquals(6, renders());
		// A frame drawn while paused does not reach the core, so the count stays at 6.
		m_cController.pause();
		cRenderer.onDrawFrame(GL);
		assertEquals(6, renders());
	}

	@Test
	public void lowBatteryShowsTheCoreWarningInsteadOfFrames()
	{
		// Creates and sizes the surface without drawing, so the frame count starts at 0.
		frames(0);
		// A level of 9 counts as low and 10 does not, so the threshold lies between them.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 9));
		idle();
		assertTrue(MainActivity.IsLowBattery());
		MainActivity.GetRenderer().onDrawFrame(GL);
		// Two frames while the battery is low still give only one toast and no render.
		MainActivity.GetRenderer().onDrawFrame(GL);
		idle();
		assertEquals(0, renders());
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("Low battery! Low battery!", ShadowToast.getTextOfLatestToast());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 10));
		idle();
		assertFalse(MainActivity.IsLowBattery());
		MainActivity.GetRenderer().onDrawFrame(GL);
		assertEquals(1, renders());
	}

	@Test
	public void messageShowsTitleAndTextAsOneToast()
	{
		// The title and the text are joined with one space into a single long toast.
		MainActivity.DisplayDialog("Saved", "Your hotel is safe.");
		idle();
		assertEquals("Saved Your hotel is safe.", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	/**
	 * Builds an event from (id, x, y) triples, one per pointer. Values left over after the last
	 * whole triple are dropped by the integer division. The remaining obtain arguments are
	 * metaState 0, buttonState 0, precisions 1 and 1, and deviceId, edgeFlags, source and flags
	 * all 0.
	 */
	static MotionEvent touch(int nAction, int... anIdXY)
	{
		int nCount = anIdXY.length / 3;
		PointerProperties[] acProps = new PointerProperties[nCount];
		PointerCoords[] acCoords = new PointerCoords[nCount];
		for (int i = 0; i < nCount; i++)
		{
			acProps[i] = new PointerProperties();
			acProps[i].id = anIdXY[3 * i];
			acCoords[i] = new PointerCoords();
			acCoords[i].x = anIdXY[3 * i + 1];
			acCoords[i].y = anIdXY[3 * i + 2];
		}
		return obtain(0, 0, nAction, nCount, acProps, acCoords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachTheCoreUnderTheirPointerIds()
	{
		// Puts pointer index 1 into the action's index bits, so the POINTER_DOWN below refers to
		// id 1 at (30, 40). The POINTER_UP below has index 0, so only id 0 ends at (12, 22). MOVE
		// reports each pointer it carries, and CANCEL reports no pointer.
		int nSecond = 1 << ACTION_POINTER_INDEX_SHIFT;
		m_cActivity.onTouchEvent(touch(ACTION_DOWN, 0, 10, 20));
		m_cActivity.onTouchEvent(touch(ACTION_POINTER_DOWN | nSecond, 0, 10, 20, 1, 30, 40));
		m_cActivity.onTouchEvent(touch(ACTION_MOVE, 0, 11, 21, 1, 31, 41));
		m_cActivity.onTouchEvent(touch(ACTION_POINTER_UP, 0, 12, 22, 1, 32, 42));
		m_cActivity.onTouchEvent(touch(ACTION_MOVE, 1, 33, 43));
		m_cActivity.onTouchEvent(touch(ACTION_UP, 1, 34, 44));
		m_cActivity.onTouchEvent(touch(ACTION_CANCEL, 1, 34, 44));
		List<String> cLines = core("");
		// Only the last eight lines are compared, because earlier lines hold the start's calls.
		assertEquals(List.of("OnTouchBegin(0, 10.0, 20.0)", "OnTouchBegin(1, 30.0, 40.0)", "OnTouchMove(0, 11.0, 21.0)",
			"OnTouchMove(1, 31.0, 41.0)", "OnTouchEnd(0, 12.0, 22.0)", "OnTouchMove(1, 33.0, 43.0)", "OnTouchEnd(1, 34.0, 44.0)",
			"OnTouchCancel()"), cLines.subList(cLines.size() - 8, cLines.size()));
	}

	static AlertDialog prompt()
	{
		// The 4 caps the input length, which is why "Sunset" is kept as "Suns" below.
		MainActivity.launchKeyboard(4, "Hotel name?", "OK", "Cancel");
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void keyboardPromptSendsTheCutInputOrACancel()
	{
		AlertDialog cDialog = prompt();
		assertEquals("Hotel name?", ((TextView) cDialog.findViewById(R.id.textView1)).getText().toString());
		EditText cInput = cDialog.findViewById(R.id.editTextDialogUserInput);
		cInput.setText("Sunset");
		assertEquals("Suns", cInput.getText().toString());
		// Positive sends the cut text with 1. Negative, on a fresh prompt, sends 0 and an empty
		// string.
		cDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		prompt().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		List<String> cLines = core("");
		assertEquals(List.of("OnUserInput(1, Suns)", "OnUserInput(0, )"), cLines.subList(cLines.size() - 2, cLines.size()));
	}

	@Test
	public void screenshotCapturesTheNextFrameAndShares() throws Exception
	{
		// The GPU's part: the bottom row is red, the top row blue, in RGBA bytes.
		GL10 cGL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (p, m, a) ->
		{
			// The 4x2 surface has 8 pixels, and the buffer is glReadPixels' seventh argument. The
			// first four pixels, GL's bottom row, get red in byte 0. The next four get blue in
			// byte 2. Every pixel gets alpha 255 in byte 3.
			if (m.getName().equals("glReadPixels"))
				for (int i = 0; i < 8; i++)
				{
					((ByteBuffer) a[6]).put(4 * i + (i < 4 ? 0 : 2), (byte) 255);
					((ByteBuffer) a[6]).put(4 * i + 3, (byte) 255);
				}
			return null;
		});
		File cPictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File cFile = new File(cPictures, "Happy_Hotel.png");
		// Deleting first means a non-empty file afterwards comes from this capture.
		cFile.delete();
		OpenGLRenderer cRenderer = MainActivity.GetRenderer();
		cRenderer.onSurfaceCreated(cGL, null);
		cRenderer.onSurfaceChanged(cGL, 4, 2);
		PhotoManager.TakeScreenshot();
		// The request alone captures nothing; the next drawn frame does.
		assertFalse(PhotoManager.IsScreenShotTaken());
		cRenderer.onDrawFrame(cGL);
		assertTrue(PhotoManager.IsScreenShotTaken() && PhotoManager.IsScreenShotTakenSuccessfully());
		Bitmap cShot = PhotoManager.GetScreenshot();
		// GL rows run bottom-up while bitmap rows run top-down, so the blue top row is y 0 and the
		// red row is y 1.
		assertEquals(Color.BLUE, cShot.getPixel(0, 0));
		assertEquals(Color.RED, cShot.getPixel(0, 1));
		assertTrue(cFile.length() > 0);
		List<Intent> cSent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent cScan = cSent.get(cSent.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, cScan.getAction());
		assertEquals(Uri.fromFile(cFile), cScan.getData());

		PhotoManager.SharePhoto("Share", "My hotel", "http://hotel");
		assertFalse(PhotoManager.IsSharePhotoComplete());
		Intent cChooser = shadowOf(m_cActivity).getNextStartedActivityForResult().intent;
		Intent cShare = cChooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Share", cChooser.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals(Uri.parse("file:///" + cFile), cShare.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("My hotel http://hotel", cShare.getStringExtra(Intent.EXTRA_TEXT));
		// A canceled result for the share still marks sharing complete.
		m_cActivity.onActivityResult(0x1011, Activity.RESULT_CANCELED, null);
		assertTrue(PhotoManager.IsSharePhotoComplete());

		m_cController.pause().stop().destroy();
		// With the activity destroyed, a request finishes at once as taken but not successful.
		PhotoManager.TakeScreenshot();
		assertTrue(PhotoManager.IsScreenShotTaken());
		assertFalse(PhotoManager.IsScreenShotTakenSuccessfully());
	}
}
