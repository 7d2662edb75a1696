/*
 * Test screen that requests an image and shows it. The two buttons start the inherited photo or
 * camera flows. onActivityResult decides what to do with the returned image based on two check
 * boxes. A cut request is tried before a preview, and when neither box is checked the returned
 * path is decoded straight into the ImageView.
 */
package com.example.getimagetest;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

public class MainActivity extends ActivityCamera implements View.OnClickListener{
	
	private Button toCaremaBtn;
	private Button toPhotoBtn;
	private ImageView image;
	private CheckBox ToCut;
	private CheckBox ToPreview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initView();
	}

	public void initView(){
		toCaremaBtn = (Button) findViewById(R.id.button1);
		toPhotoBtn = (Button) findViewById(R.id.button2);
		image = (ImageView) findViewById(R.id.image);
		ToCut = (CheckBox) findViewById(R.id.checkBox1);
		ToPreview = (CheckBox) findViewById(R.id.checkBox2);
		toCaremaBtn.setOnClickListener(this);
		toPhotoBtn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.button1){
			toPhoto();
		}else if(v.getId() == R.id.button2){
			toCamare();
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
            	// The cut box wins when both boxes are checked; results that come back as
            	// REQUEST_CUT or REQUEST_PREVIEW are handled in the cases below.
            	if(ToCut.isChecked()){
            		toCatPicture(data, requestCode);
            	}else if(ToPreview.isChecked()){
            		toPreview();
            	}else{
	                String path = getResultUriToPath(requestCode, data);
	                image.setImageBitmap(BitmapFactory.decodeFile(path));
            	}
                break;
            case REQUEST_CUT:
            case REQUEST_PREVIEW:
                // Results from the crop or preview step are read with the same path lookup and
                // shown without further processing.
                String path = getResultUriToPath(requestCode, data);
                image.setImageBitmap(BitmapFactory.decodeFile(path));
                break;
            }
        } else if (resultCode == RESULT_CANCELED) {
        	Toast.makeText(this, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0221\ufffd\ufffd", Toast.LENGTH_LONG).show();
        } else if (resultCode == RESULT_FIRST_USER) {
        	Toast.makeText(this, "\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd", Toast.LENGTH_LONG).show();
        }
	}
}
