package com.calnotix.stalker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class detail extends AppCompatActivity {
    TextView name,timestamp,txtStatusMsg,txtUrl;
    ImageView profilePic,feedImage1;
    String lng="English";

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        lng = getApplicationContext().getString(R.string.language);
        name = findViewById(R.id.name);
        timestamp = findViewById(R.id.timestamp);
        txtStatusMsg = findViewById(R.id.txtStatusMsg);
        txtUrl = findViewById(R.id.txtUrl);
        profilePic = findViewById(R.id.profilePic);
        feedImage1 = findViewById(R.id.feedImage1);

        Bundle recd = getIntent().getExtras();
        if(recd!=null){

            String share_date =  recd.get("share_date").toString();
            Database db = new Database(getApplicationContext());
            final HashMap<String, String> map = db.timelineDetail(share_date);

            name.setText(map.get("username").toString());
            timestamp.setText(getDate(Long.parseLong(map.get("share_date").toString())*1000));
            txtStatusMsg.setText(map.get("data").toString());

            txtUrl.setText(Html.fromHtml("<a href=\""+map.get("url").toString()+"\">"+map.get("url").toString()+"</a> "));
            new DownloadImageTask(profilePic).execute(map.get("profile_image").toString());
            if(map.get("image").toString()!=null){
                new DownloadImageTask(feedImage1).execute(map.get("image").toString());
                // Tap the image to show it bigger
                feedImage1.setClickable(true);
                feedImage1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showImage(map.get("image").toString());
                    }
                });
            }else{
                feedImage1.setVisibility(View.GONE);
            }
        }
    }
    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
    }

    private String getDate(long timeStamp){

        String s="xx";
        try{
            DateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            if(lng.equals("Türkçe")){
                sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            }
            s=sdf.format(new Date(timeStamp));
        }catch(Exception e){
            return s;
        }
        return s;
    }

    public void showImage(String url){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });

        ImageView imageView = new ImageView(this);
        new DownloadImageTask(imageView).execute(url);
        dialog.addContentView(imageView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /* AsynTask  Class */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }
}
