/*
 * Runs the game loop on the GLSurfaceView thread: each frame is capped near 30 fps, skipped while
 * the activity is paused, and otherwise either renders the native game or, on low battery, shows a
 * warning toast every 3 seconds. takeScreenShot only sets a flag; the next frame that renders the
 * game reads the framebuffer, builds a bitmap with rows flipped and red and blue swapped, hands it
 * to PhotoManager and saves it as a PNG in the public pictures folder. Surface size from
 * onSurfaceChanged sets the capture size.
 */
package com.meldebex.happyhotel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;

import com.obsavik.util.HLLog;
import com.obsavik.util.NativeMain;
import com.obsavik.util.PhotoManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLRenderer implements GLSurfaceView.Renderer
{
    /**
     * Surface size from onSurfaceChanged, used as the screenshot size.
     */
    private int     m_nWidth				= 0;
    private int     m_nHeight				= 0;
    /**
     * Time the previous frame began, taken after any sleep.
     */
    private long	m_lPrev 				= 0;
    /**
     * Set by takeScreenShot, consumed by the next frame that renders the game.
     */
    private boolean m_bTakeScreenShot		= false;
    /**
     * Starts at 0, so the first low-battery frame shows its warning at once.
     */
    private long	m_lPrevLowBat			= 0;
    
    
    public void onSurfaceCreated( GL10 gl, EGLConfig config )
    {
    	HLLog.Log("OpenGLRenderer.onSurfaceCreated");

        gl.glClearColor( 0.0f, 0.0f, 0.0f, 0.5f );
        gl.glShadeModel( GL10.GL_SMOOTH );
        gl.glClearDepthf( 1.0f );
        gl.glEnable( GL10.GL_DEPTH_TEST );
        gl.glDepthFunc( GL10.GL_LEQUAL );
        
        // Seeds the frame timer; NativeMain.Initialize runs here because the GL context is current
        // on this thread.
        m_lPrev = System.currentTimeMillis();
        NativeMain.Initialize();
       
        // A new surface drops any pending screenshot request.
        m_bTakeScreenShot		= false;
    }
    
    
    public void onDrawFrame( GL10 gl )
    {
    	long lNow  = System.currentTimeMillis();
    	// m_lPrev is taken after the sleep, so frames start 33 ms apart. Example: 20 ms since the
    	// last frame sleeps 13 ms.
    	long lDiff = lNow - m_lPrev;
    	
    	// Cap the frame rate at roughly 30 fps.
    	if( lDiff < 33 )
    	{
	    	try
			{
				Thread.sleep(33 - lDiff );
			} catch (InterruptedException e)
			{
				HLLog.Log("Sleep interrupted:"+ e.getMessage() );
				e.printStackTrace();
			}
    	}
    	m_lPrev	= System.currentTimeMillis();
    	// Paused frames still go through the sleep, so the loop keeps its pace without drawing.
    	if( MainActivity.IsAppPaused() == true )
    		return;
        gl.glClear( GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT );
        
        if( MainActivity.IsLowBattery() == true )
        {
        	// low battery screen.
            long lDiffLowBatt = lNow - m_lPrevLowBat;
            // While the battery is low the game is not rendered and a pending screenshot waits.
            if( 3000 < lDiffLowBatt )
            {
            	String szBattery = NativeMain.GetLowBatteryWarning();
            	MainActivity.DisplayDialog( szBattery, szBattery );
            	m_lPrevLowBat = lNow;
            }
        }
        else
        {
	       	NativeMain.RenderGame();
	       	
	       	// check if need to take screenshot.
	       	if( m_bTakeScreenShot )
	       	{
	       		// Cleared before capturing so one request gives one screenshot.
	       		m_bTakeScreenShot = false;
	       		doTakeScreenshot(gl);
	       	}
        }
    }
    
    
    public void onSurfaceChanged( GL10 gl, int width, int height )
    {
    	HLLog.Log("OpenGLRenderer.onSurfaceChanged w:"+ width + " h:"+ height);
        m_nWidth  = width;
        m_nHeight = height;
        
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }
    
    
    private void doTakeScreenshot(GL10 glContext)
    {
    	HLLog.Log("Taking screenshot:" + m_nWidth + "," + m_nHeight);
    	Bitmap bitmap = null;
    	
    	int nSize = m_nWidth * m_nHeight;
    	int nIdx = 0;
    	
        // Four bytes per RGBA pixel; native order makes each int match the bytes as they lie in
        // memory.
        ByteBuffer buf = ByteBuffer.allocateDirect(nSize * 4);
        buf.order(ByteOrder.nativeOrder());
        glContext.glReadPixels(0, 0, m_nWidth, m_nHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);
        int data[] = new int[nSize];
        buf.asIntBuffer().get(data);
        
        
	    // On a little-endian device each int holds its bytes as ABGR, so setPixels, which reads
	    // ARGB, stores red and blue swapped; the loop below swaps them back.
	    bitmap = Bitmap.createBitmap(m_nWidth, m_nHeight, Bitmap.Config.RGB_565);
	    if( bitmap != null )
	    {
	        // Rows are read bottom-up, so copy them flipped.
	        bitmap.setPixels(data, nSize - m_nWidth, -m_nWidth, 0, 0, m_nWidth, m_nHeight);
	        
	        data = null;
	        short sdata[] = new short[nSize];
	        ShortBuffer sbuf = ShortBuffer.wrap(sdata);
	        bitmap.copyPixelsToBuffer(sbuf);
	        for(nIdx=0; nIdx<nSize; ++nIdx)
	        {
	            //BGR-565 to RGB-565
		        short sv = sdata[nIdx];
		        // Moves the low 5 bits to the top and the top 5 bits to the bottom, keeping the 6
		        // middle bits; example 0xF800 becomes 0x001F.
		        sdata[nIdx] = (short) (((sv & 0x1f) << 11) | (sv & 0x07e0) | ((sv & 0xf800) >>11));
	        }
	        // copyPixelsToBuffer moved the position to the end, so it is reset before copying
	        // back.
	        sbuf.rewind();
	        bitmap.copyPixelsFromBuffer(sbuf);
	        PhotoManager.SetScreenshot(bitmap);
	        
	        try
	        {
				// Save this into the photo album.
				String szPath = Environment.getExternalStoragePublicDirectory(
																Environment.DIRECTORY_PICTURES ) + "/Happy_Hotel.png";
	        	FileOutputStream fos = new FileOutputStream(szPath); 
	        	
	        	bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
	        	
	        	fos.flush();
	        	fos.close();
	        	
	        	// Activates force refresh of the photo album.
	        	Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	        	Uri contentUri = Uri.fromFile(new File(szPath));
	        	mediaScanIntent.setData(contentUri);
	        	MainActivity.GetStaticActivity().sendBroadcast(mediaScanIntent);
	        }
	        catch(Exception e)
	        {
	        	// The bitmap was already handed to PhotoManager, so a failed save only loses the
	        	// file.
	        	HLLog.Log("Error:"+e);
	        }

	    }
    }
    
    
    public void takeScreenShot()
    {
    	// glReadPixels needs the GL context, so the capture itself happens later on the GL thread.
    	m_bTakeScreenShot = true;
    }
}
