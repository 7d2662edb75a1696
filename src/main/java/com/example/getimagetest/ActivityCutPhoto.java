/*
 * Crops a square image for a caller. onCreate reads the source path from the OUT_PATH extra and
 * the output side from OUT_SIZE, then loads the file into the CutPictureView. Pressing OK runs ok,
 * getPhoto, saveBitmap and updataImage in that order. That chain writes the crop as a JPEG in the
 * external cache directory, returns its absolute path under the "DATA" extra with RESULT_OK, and
 * finishes. The choose button calls the inherited toPhoto, and onActivityResult puts the picked
 * image into the same view.
 */
package com.example.getimagetest;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ActivityCutPhoto extends ActivityCamera implements View.OnClickListener{
	
	private CutPictureView mCutPictureView;
	private Button backBtn;
	private Button okBtn;
	private Button chooseImage;
	private Bitmap outBitmap;
	private String path;
	public static final String OUT_SIZE = "out_size";
	public static final String OUT_PATH = "out_path";
	private int outSize = 200;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cut_photo_layout);
		mCutPictureView = (CutPictureView) findViewById(R.id.cutPictureView1);
		backBtn = (Button) findViewById(R.id.back_btn);
		okBtn = (Button) findViewById(R.id.ok_btn);
		chooseImage = (Button) findViewById(R.id.choose_image);
		backBtn.setOnClickListener(this);
		okBtn.setOnClickListener(this);
		chooseImage.setOnClickListener(this);
		// Side length in pixels of the square crop; without the extra it stays 200, giving a 200
		// by 200 output.
		outSize = getIntent().getIntExtra(OUT_SIZE, 200);
		String path = getIntent().getStringExtra(OUT_PATH);
		if(path == null){
			Toast.makeText(this, R.string.imagereadfailed, Toast.LENGTH_LONG).show();
			finish();
		}else{
			File f = new File(path);
			if(!f.exists()){
				Toast.makeText(this, R.string.imagereadfailed, Toast.LENGTH_LONG).show();
				finish();
			}
		}
		mCutPictureView.setTypeBorder(1);
		mCutPictureView.setImageFile(path);
	}
	public void successful(String path,String imagePath){
		Intent data = new Intent();
		data.putExtra(path, imagePath);
		this.setResult(RESULT_OK, data);
		finish();
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.back_btn){
			back();
		}else if(v.getId() == R.id.ok_btn){
			ok();
		}else if(v.getId() == R.id.choose_image){
			toPhoto();
		}
	}
	private void getPhoto() {
		// Width and height both come from outSize, so the saved image is always square.
		outBitmap = mCutPictureView.getCutBitmap(outSize, outSize);

		File f = saveBitmap(outBitmap);
		if (f != null) {
			path = f.getAbsolutePath();
			updataImage(f);
		}
	}
	private File saveBitmap(Bitmap bitmap){
		File f = null;
		// The file name comes from createDataName and is placed directly in the app's external
		// cache directory.
		String path = getExternalCacheDir().getAbsolutePath()+File.separator.toString()+createDataName();
		f = new File(path);
        try  
        {  
            FileOutputStream fOut = new FileOutputStream(f);  
            
            // Quality 100 is the highest JPEG setting; the stream is flushed before it is closed.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);  
            fOut.flush();  
            fOut.close();  
        }  
        catch (FileNotFoundException e)  
        {  
        	Toast.makeText(this, "\ufffd\u013c\ufffd\u03b4\ufffd\u04b5\ufffd!", Toast.LENGTH_LONG).show();
            e.printStackTrace();  
            // Returning null makes getPhoto skip setting a result, so the activity stays open
            // after a failed write.
            f = null;
        }  
        catch (IOException e)  
        {  
        	Toast.makeText(this, "\ufffd\ufffd\ufffd\ufffd\u037c\u01ac\ufffd\ufffd\ufffd\ufffd...", Toast.LENGTH_LONG).show();
            e.printStackTrace();  
            f = null;
        }  
        catch (Exception e)  
        {  
        	Toast.makeText(this, "\u03b4\u05aa\ufffd\ufffd\ufffd\ufffd!\n"+e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            f = null;
        }  
		return f;
	}

	private void updataImage(File f){
		// The result is set and the activity finished only when the written path is an existing
		// regular file.
		if(f.exists() && f.isFile()){
			Intent intent = new Intent();
			intent.putExtra("DATA", f.getAbsolutePath());
			setResult(RESULT_OK, intent);
			back();
		}
	}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case REQUEST_CAMERA:
            case REQUEST_PHOTO:
            case 10005:
                String path = getResultUriToPath(requestCode, data);
            	mCutPictureView.setImageFile(path);
                break; 
            }
        }
	}
    private void ok(){
		getPhoto();
	}
	/**
	 * Finishing here keeps any result that was set earlier; if none was set, the caller receives
	 * RESULT_CANCELED.
	 */
	private void back(){
		finish();
	}
	@Override
	public void onBackPressed() {
		back();
	}
}
