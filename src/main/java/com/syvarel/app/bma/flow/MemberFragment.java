/*
 * Drives the member screen: login, registration, profile editing, password recovery and logout,
 * all by switching which panel of one inflated layout is visible. onCreateView builds one checkbox
 * per area and per event type and keeps parallel Boolean lists (roadSelects, typeSelects) whose
 * indexes follow the app's area and type lists. setUpMemberForm fills both the edit form and the
 * read-only profile from the current user, and SendUserTask turns the lists back into comma-joined
 * id strings. Server calls run in AsyncTask subclasses through SoapConnector; their onPostExecute
 * updates views, the local user table, shared preferences and a cached profile.png. After login,
 * the app fills the form, saves preferences, fetches counters, sends the token and downloads the
 * image; logout clears that state.
 */
package com.syvarel.app.bma.flow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.syvarel.app.bma.R;
import me.leolin.shortcutbadger.ShortcutBadger;
import com.syvarel.app.bma.app.CctvFragment;
import com.syvarel.app.bma.connector.SoapConnector;
import com.syvarel.app.bma.model.Area;
import com.syvarel.app.bma.model.Gcm;
import com.syvarel.app.bma.model.Type;
import com.syvarel.app.bma.model.User;
import com.syvarel.app.bma.utils.ImageHelper;
import com.syvarel.app.bma.utils.PhotoCaptureHelper;
import com.j256.ormlite.dao.Dao;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MemberFragment extends CctvFragment implements OnClickListener {

	private View rootView;
	/**
	 * True while an existing profile is being edited, false while registering; it decides update
	 * versus register in SendUserTask, whether the password may stay empty in validate, and which
	 * panel cancel and a successful submit return to.
	 */
	private boolean isEditMode;
	private View loginLayout, registerLayout, profileLayout ;
	private LinearLayout roadsLayout, typesLayout;
	/**
	 * Parallel to the checkbox children of typesLayout and roadsLayout and to
	 * getApp().getEventTypes() and getAreas(): index i of each list refers to the same item, so
	 * all three must keep the same size and order.
	 */
	private List<Boolean> typeSelects, roadSelects;
	private EditText usernameLoginView, passwordLoginView, usernameForgetView;
	private EditText firstNameView, lastNameView, pidView, careerView, emailView, 
		 	 usernameView, userIdView, userTokenView, passwordView, confirmPasswordView;
	private Button dobView;
	private Spinner genderView;
	private ImageView profileImageView, formTitleView;
	private ImageView notiPublicView, notiEventView, notiSoundsView, notiVibrateView, userImageView;
	private CheckBox publicCheckView, eventCheckView, soundsCheckView, vibrateCheckView;
	private TextView profileUsernameView, profileNameView, profilePidView, profileGenderView, 
	 profileOccupationView, profileDobView, profileEmailView, profileNewsView;
	private Button submitBtn, cancelBtn;
	
	private PhotoCaptureHelper mPhotoCaptureHelper;
    private Uri photoUri;
	/**
	 * Local user table; login and logout empty it with deleteBuilder().delete(), so after a login
	 * it holds at most the one logged-in user.
	 */
	private Dao<User, String> dao;
    private ProgressDialog progressDialog;
    /**
     * Target size passed to the ImageHelper scaling calls for both camera and gallery photos.
     */
    private static final int IMAGE_SIZE = 612;
    /**
     * Request code for the camera capture; onActivityResult loads the photo from photoUri when
     * this code returns.
     */
    public static final int REQ_CROP = 98;
	private View generalInfoLayout, subscribeLayout, routeLayout;
	private View forgetPasswordLayout,forgetPasswordRequestLayout, forgetPasswordSucceedLayout, forgetPasswordFailedLayout;
    private Bitmap photoBitmap;
	private View menuView;
	/**
	 * Holds "1" when public or event notifications are on and "0" otherwise; set by
	 * notiStatusEnable and ViewCheckFalse and sent as the user's noti status.
	 */
	private String notiStatusValue;
	private LinearLayout profileAreaLayout, profileTypeLayout;
	private TextView generalInfoView, subscribeView, routeView;
	/**
	 * Reassigned by setSharePref and removeSharePref on each call, so it only ever holds the
	 * latest editor.
	 */
	SharedPreferences.Editor editor;
	
	/**
	 * Preference file and keys; onCreateView and the logout branch spell the same file and key
	 * names as literals, so a rename must change both places.
	 */
	final String P_NAME ="App_Config";
	final String USERID = "UserId";
	final String USERNAME = "UserName";
	final String PASSWORD = "Password";
	final String USER_TOKEN = "UserToken";
	private String UserId;
	private String UserName;
	private String UserPassword;

    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {

        // The helper is configured here but not otherwise used by the methods in this class.
        mPhotoCaptureHelper =new PhotoCaptureHelper(getActivity());
        mPhotoCaptureHelper.setDirectoryName("MyDir");
        mPhotoCaptureHelper.setPhotoHeightWidth(512, 1024);
        
        // Reads the saved user id from the same preference file that setSharePref writes.
        SharedPreferences mSP = getActivity().getSharedPreferences("App_Config", Context.MODE_PRIVATE);
		UserId = mSP.getString("UserId", "");
        
		rootView = inflater.inflate(R.layout.member, container, false);
		profileLayout = rootView.findViewById(R.id.profile_layout);
		loginLayout = rootView.findViewById(R.id.login_layout);
		registerLayout = rootView.findViewById(R.id.register_layout);
		generalInfoLayout = rootView.findViewById(R.id.general_info_layout);
        subscribeLayout = rootView.findViewById(R.id.subscribe_layout);
        routeLayout = rootView.findViewById(R.id.route_layout);
        forgetPasswordLayout = rootView.findViewById(R.id.forget_password_layout);
        forgetPasswordRequestLayout = rootView.findViewById(R.id.forget_password_request_layout);
        forgetPasswordSucceedLayout = rootView.findViewById(R.id.forget_password_succeed_layout);
        forgetPasswordFailedLayout = rootView.findViewById(R.id.forget_password_failed_layout);
        roadsLayout = (LinearLayout)rootView.findViewById(R.id.roads_layout);
        typesLayout = (LinearLayout)rootView.findViewById(R.id.types_layout);
        generalInfoView = (TextView)rootView.findViewById(R.id.general_info);
        subscribeView = (TextView)rootView.findViewById(R.id.subscribe);
        routeView = (TextView)rootView.findViewById(R.id.route);
        usernameLoginView = (EditText)rootView.findViewById(R.id.username_txt);
        passwordLoginView = (EditText)rootView.findViewById(R.id.password_txt);
        usernameForgetView = (EditText)rootView.findViewById(R.id.username_forget_txt);
        firstNameView = (EditText)rootView.findViewById(R.id.firstname);
        lastNameView = (EditText)rootView.findViewById(R.id.lastname);
        pidView = (EditText)rootView.findViewById(R.id.pid);
        careerView = (EditText)rootView.findViewById(R.id.career);
        emailView = (EditText)rootView.findViewById(R.id.email);
        usernameView = (EditText)rootView.findViewById(R.id.username);
        userIdView = (EditText)rootView.findViewById(R.id.user_id);
        userTokenView = (EditText)rootView.findViewById(R.id.user_token);
        passwordView = (EditText)rootView.findViewById(R.id.password);
        confirmPasswordView = (EditText)rootView.findViewById(R.id.password_confirm);
        dobView = (Button)rootView.findViewById(R.id.dob);
        genderView = (Spinner)rootView.findViewById(R.id.gender);
        profileImageView = (ImageView)rootView.findViewById(R.id.image_profile);
        publicCheckView = (CheckBox)rootView.findViewById(R.id.check_public);
        eventCheckView = (CheckBox)rootView.findViewById(R.id.check_events);
        soundsCheckView = (CheckBox)rootView.findViewById(R.id.check_sounds);
        vibrateCheckView = (CheckBox)rootView.findViewById(R.id.check_vibrate);
        submitBtn = (Button)rootView.findViewById(R.id.submit_btn);
        cancelBtn = (Button)rootView.findViewById(R.id.cancel_btn);
        formTitleView = (ImageView)rootView.findViewById(R.id.form_title);
        userImageView = (ImageView)rootView.findViewById(R.id.user_image);
        notiPublicView = (ImageView)rootView.findViewById(R.id.news_check);
        notiEventView = (ImageView)rootView.findViewById(R.id.events_check);
        notiSoundsView = (ImageView)rootView.findViewById(R.id.sounds_check);
        notiVibrateView = (ImageView)rootView.findViewById(R.id.vibrate_check);
        profileUsernameView = (TextView)rootView.findViewById(R.id.profile_username);
        profileNameView = (TextView)rootView.findViewById(R.id.profile_name);
        profilePidView = (TextView)rootView.findViewById(R.id.profile_pid);
        profileGenderView = (TextView)rootView.findViewById(R.id.profile_gender);
        profileOccupationView = (TextView)rootView.findViewById(R.id.profile_occupation);
        profileDobView = (TextView)rootView.findViewById(R.id.profile_dob);
        profileEmailView = (TextView)rootView.findViewById(R.id.profile_email);
        profileNewsView = (TextView)rootView.findViewById(R.id.profile_news);
        profileAreaLayout = (LinearLayout)rootView.findViewById(R.id.profile_area_layout);
        profileTypeLayout = (LinearLayout)rootView.findViewById(R.id.profile_type_layout); 
        // Taken once per view creation; the tasks below use this Dao from onPostExecute, on the UI
        // thread.
        dao = getApp().getUserDao();
        
        roadSelects = new ArrayList<Boolean>();
        typeSelects = new ArrayList<Boolean>();
        
		// Every plain button goes to this fragment's onClick, which branches on the view id; the
		// three tabs use ChangeTabListener instead.
		rootView.findViewById(R.id.register).setOnClickListener(this);
		rootView.findViewById(R.id.forget_password).setOnClickListener(this);
		rootView.findViewById(R.id.login_btn).setOnClickListener(this);
		rootView.findViewById(R.id.logout_btn).setOnClickListener(this);
		rootView.findViewById(R.id.edit_btn).setOnClickListener(this);
		rootView.findViewById(R.id.forget_password_btn).setOnClickListener(this);
		rootView.findViewById(R.id.forget_password_back_btn).setOnClickListener(this);
		submitBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		dobView.setOnClickListener(this);
		profileImageView.setOnClickListener(this);
		generalInfoView.setOnClickListener(new ChangeTabListener());
		subscribeView.setOnClickListener(new ChangeTabListener());
		routeView.setOnClickListener(new ChangeTabListener());
		// Checking or unchecking public news only changes whether the sound and vibrate options
		// are enabled.
		publicCheckView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    notiStatusEnable();
			}
		});
		eventCheckView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					// Index 0 of the type list is always cleared first, so it is never selected by
					// this master switch; checking selects every type from index 1 up, while
					// unchecking clears them all including index 0.
					notiStatusEnable();
					
					 	((CheckBox) typesLayout.getChildAt(0)).setChecked(false);
						// The type checkboxes react to clicks, not to checked-state changes, so
						// setChecked alone would not update typeSelects; each programmatic change
						// here also sets the list entry.
						typeSelects.set(0, false);

					if (((CheckBox) v).isChecked()) {
						// Assumes typesLayout has one child per event type, which the setup loop
						// below guarantees once onCreateView has finished.
						for (int i =1; i<getApp().getEventTypes().size(); i++) {
							((CheckBox) typesLayout.getChildAt(i)).setChecked(true);
							typeSelects.set(i, true);
						}
					}else {
						for (int i =0; i<getApp().getEventTypes().size(); i++) {
							((CheckBox) typesLayout.getChildAt(i)).setChecked(false);
							typeSelects.set(i, false);
						}
					
					}
							
				
			}
		});
		
		//setup road
		int i = 0;
		// Area names use the English field only when the app locale is exactly Locale.ENGLISH; any
		// other locale shows the local name.
		boolean enLang = getApp().getLocale() == Locale.ENGLISH;
		for (final Area area : getApp().getAreas()) {
			// Captures the index for the listener, so each checkbox writes to its own slot;
			// roadSelects.add(false) below keeps the slot count equal to the child count.
			final int position = i++;
			CheckBox checkBox = (CheckBox)inflater.inflate(R.layout.road_item, roadsLayout, false);
			checkBox.setText((enLang ? area.getNameEn() : area.getName()).trim());
			// An OnCheckedChangeListener fires on setChecked as well as on taps, so when
			// setUpMemberForm or logout checks boxes from code, roadSelects follows on its own
			// even though those methods also set it.
			checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					roadSelects.set(position, isChecked);
				}
			});
			roadsLayout.addView(checkBox);
			roadSelects.add(false);
		}

		//setup type
		final boolean langEn = getApp().getLocale() == Locale.ENGLISH;
		// Event types get the same index-to-slot setup as areas, using the same road_item layout.
		int n = 0;
		for (final Type type : getApp().getEventTypes()) {
			final int position = n++;
			CheckBox checkBox = (CheckBox)inflater.inflate(R.layout.road_item, typesLayout, false);
			checkBox.setText((langEn ? type.getTypeNameEn() : type.getTypeName()).trim());
			// A click handler rather than a checked-change handler, so only user taps run it;
			// after updating the slot it syncs the master event box (checked when any type is
			// selected, unchecked when none is) and then the sound and vibrate state.
			checkBox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					if (((CheckBox)v).isChecked()){
						typeSelects.set(position, true);
					} else {
						typeSelects.set(position, false);
					}
					
					
						if( !typeSelects.contains(true)) {
						
							eventCheckView.setChecked(false);
							
						}else { 
	
							eventCheckView.setChecked(true);
						}
					notiStatusEnable();
					
						
					
				}
			});
			typesLayout.addView(checkBox);
			typeSelects.add(false);
			
    
    // A type whose id parses to 0 is hidden but still owns a checkbox and a list slot, so indexes
    // stay aligned; a non-numeric id would make parseInt throw here.
    if (Integer.parseInt(type.getId()) == 0) {
    	 checkBox.setVisibility(View.GONE);
    	    	
    }
		}
		
		// With a current user the profile panel is filled at once; otherwise only the login panel
		// is shown.
		if (getApp().getCurrentUser() != null) {
	       setUpMemberForm();
	    }
	    else {
	        profileLayout.setVisibility(View.GONE);
	        loginLayout.setVisibility(View.VISIBLE);
	    }
	
        setUpHideKeyboard();

    return rootView;
}
    

	/**
	 * Only RESULT_OK is handled; a cancelled camera or gallery leaves the current image as it is.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
	
			 // Camera path: the full image is read from the file behind photoUri, then scaled to
			 // IMAGE_SIZE by a helper that also receives the file path.
			 if (requestCode == REQ_CROP) {
				 try {
					photoBitmap = MediaStore.Images.Media.getBitmap(
		                        getActivity().getContentResolver(), photoUri);
				} catch (Exception e) {
					e.printStackTrace();
				}

	            if (photoBitmap != null) {
	                // The scaled result replaces photoBitmap, and it is this bitmap, via the
	                // ImageView, that SendUserTask later uploads.
	                photoBitmap = ImageHelper.scaleRotateBitmap(photoBitmap,  IMAGE_SIZE, photoUri.getPath());
	                profileImageView.setImageBitmap(photoBitmap);
	                
	            } else {
	                profileImageView.setImageResource(R.drawable.no_avatar);
	            }
	        }
			 else if (requestCode == REQ_GALLERY) {
				// Gallery path: the picked content Uri arrives in the result intent, and the image
				// is only scaled, without the file path.
				try {
					photoBitmap = MediaStore.Images.Media.getBitmap(
							getActivity().getContentResolver(), data.getData());
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (photoBitmap != null) {
					photoBitmap = ImageHelper.scaleBitmap(photoBitmap,IMAGE_SIZE);
					profileImageView.setImageBitmap(photoBitmap);
				} else {
					profileImageView.setImageResource(R.drawable.no_avatar);
				}
				}
			 
		}
		// Passed on to the parent after local handling so it can see the same result.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	  
		private static final int REQ_CAMERA = 98;
	    /**
	     * Request code for the gallery picker, matched in onActivityResult.
	     */
	    private static final int REQ_GALLERY = 99;
	    private static final int CAPTURE_IMAGE = 1001;
		private static final int THUMBNAIL_SIZE = 150;

	public boolean hasImageCaptureBug() {
		ArrayList<String> devices = new ArrayList<String>();
		devices.add("android-devphone1/dream_devphone/dream");
		devices.add("generic/sdk/generic");
		devices.add("vodafone/vfpioneer/sapphire");
		devices.add("tmobile/kila/dream");
		devices.add("verizon/voles/sholes");
		devices.add("google_ion/google_ion/sapphire");
		
		return devices.contains(android.os.Build.BRAND + "/" + android.os.Build.PRODUCT + "/" 
		+ android.os.Build.DEVICE);
	}
	
	private static File getOutputMediaFile() {
	    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
	              Environment.DIRECTORY_PICTURES), "CameraDemo");
	    if (!mediaStorageDir.exists()) {
	        if (!mediaStorageDir.mkdirs()) {
	            return null;
	        }
	    }
	      String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	        File mediaFile;
	        String mImageName="IMG_"+ timeStamp +".jpg";
	        mediaFile = new File(mediaStorageDir.getPath() + File.separator + mImageName);
	      return mediaFile;
	} 
	
	  /**
	   * Creates an empty file in the public Pictures directory for the camera to write into;
	   * createTempFile adds its own unique part after the "JPEG_<yyyyMMdd_HHmmss>_" prefix, so two
	   * captures in the same second still get distinct files. It throws IOException if the file
	   * cannot be made.
	   */
	  private File createImageFile() throws IOException {
	        // Create an image file name
	        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	        String imageFileName = "JPEG_" + timeStamp + "_";
	        File albumF = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	        File imageF = File.createTempFile(imageFileName, ".jpg", albumF);
	        return imageF;   

	    }
	  
	  /**
	   * Hides the two notification counters that live in the host activity's layout, not in this
	   * fragment's view, so the activity must contain both ids.
	   */
	  private void notiCountHide() {
	      TextView infoTextView = (TextView) getActivity().findViewById(R.id.info_count);
	      TextView eventTextView = (TextView) getActivity().findViewById(R.id.event_count);

		  infoTextView.setVisibility(View.GONE);
		  eventTextView.setVisibility(View.GONE);
	  }
	  
	
	  /**
	   * Resets the subscription options and form text to the logged-out state, mirroring the "0"
	   * branch of notiStatusEnable, and puts the placeholder avatar back in both image views.
	   */
	  private void ViewCheckFalse() {

		  
	      publicCheckView.setChecked(false);
	      eventCheckView.setChecked(false);
		  notiStatusValue = "0";
		  soundsCheckView.setChecked(false);
		  vibrateCheckView.setChecked(false);
		  soundsCheckView.setEnabled(false);
		  vibrateCheckView.setEnabled(false);
		  soundsCheckView.setAlpha(.5f);
		  vibrateCheckView.setAlpha(.5f);
		  usernameView.setText("");
		  firstNameView.setText("");
		  lastNameView.setText("");
		  pidView.setText("");
		  careerView.setText("");
		  dobView.setText("");
		  emailView.setText("");
		  profileImageView.setImageResource(R.drawable.no_avatar);
		  userImageView.setImageResource(R.drawable.no_avatar);
	  }
	
	/**
	 * Sound and vibrate only make sense when some notification is on: with both public and event
	 * unchecked they are cleared, disabled and dimmed to half alpha; otherwise they are enabled at
	 * full alpha but keep their current checked state.
	 */
	private void notiStatusEnable() {
		
			if (!publicCheckView.isChecked() && !eventCheckView.isChecked()) {
			notiStatusValue = "0";			
			soundsCheckView.setChecked(false);
			vibrateCheckView.setChecked(false);
			soundsCheckView.setEnabled(false);
			vibrateCheckView.setEnabled(false);
			soundsCheckView.setAlpha(.5f);
			vibrateCheckView.setAlpha(.5f);
			} else {
				
				notiStatusValue = "1";
				soundsCheckView.setEnabled(true);
				vibrateCheckView.setEnabled(true);
				soundsCheckView.setAlpha(1f);
				vibrateCheckView.setAlpha(1f);
			}
		
		
		
	}
	
	  
	  
	  
	  
	  
	
	/**
	 * Returns false so the touch still goes on to the view's normal handling; the listener only
	 * adds keyboard hiding.
	 */
	private class AutoHideKeyboardListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            hideKeyboard();
            return false;
        }
    };
    
    /**
     * Hides the soft keyboard for each text field of the registration form, using the parent's
     * single-field hideKeyboard.
     */
    private void hideKeyboard() {
        EditText[] views = {usernameView, passwordView
                , firstNameView, lastNameView, pidView, careerView
                , passwordView, confirmPasswordView};

        for (EditText e : views) {
            hideKeyboard(e);
        }
    }
    
    /**
     * Each id must exist in the member layout, since the result of findViewById is used without a
     * null check.
     */
    private void setUpHideKeyboard() {
        int[] views = {R.id.register_layout, R.id.username_view, R.id.firstname_view, R.id.lastname_view, R.id.pid_view,
                R.id.career_view, R.id.dob_view, R.id.password_view,
                R.id.confirm_password_view,R.id.gender_view,R.id.image_profile_view};

        for (int id : views) {
            View view = rootView.findViewById(id);
            view.setOnTouchListener(new AutoHideKeyboardListener());
        }
    }
    
    /**
     * Requires a non-null current user; it fills the editable form and the read-only profile from
     * the same object, so both show the same data after a login, an update or a view rebuild.
     */
    private void setUpMemberForm() {
        // Same "dd - MM - yyyy" pattern that the date picker writes and SendUserTask parses back,
        // so all three must stay in step.
        SimpleDateFormat df = new SimpleDateFormat("dd - MM - yyyy");
        User user = getApp().getCurrentUser();

        userIdView.setText(user.getId());
        // The token comes from preferences, not from the User; SendUserToken later sends the id
        // and token fields as they stand.
        userTokenView.setText(getActivity().getSharedPreferences(P_NAME, Context.MODE_PRIVATE).getString(USER_TOKEN, ""));
        usernameView.setText(user.getName());
        firstNameView.setText(user.getFirstName());
        lastNameView.setText(user.getLastName());
        pidView.setText(user.getPid());
        careerView.setText(user.getCareer());
        dobView.setText(df.format(user.getDob()));
        emailView.setText(user.getEmail());
        
        profileUsernameView.setText(user.getName());
        profileNameView.setText(user.getFirstName() + " " + user.getLastName());
        profilePidView.setText(user.getPid());
        // Gender "1" shows the male label and any other value the female label; the spinner below
        // takes the same string as its position, so "2" for example would select the third entry.
        profileGenderView.setText(user.getGender().equals("1") ? R.string.lbl_male : R.string.lbl_female);
        profileOccupationView.setText(user.getCareer());
        profileDobView.setText(df.format(user.getDob()));
        profileEmailView.setText(user.getEmail());
        // The profile lists are emptied before refilling, so calling this method again after an
        // update does not add duplicate rows.
        profileAreaLayout.removeAllViews();
        profileTypeLayout.removeAllViews();


        genderView.setSelection(Integer.parseInt(user.getGender()));
        
		// Each flag is the string "1" or otherwise; it sets both the check icon in the profile and
		// the checkbox in the edit form.
		notiPublicView.setImageResource(user.getNotiPublic().equals("1") ? R.drawable.check : R.drawable.uncheck);
		publicCheckView.setChecked(user.getNotiPublic().equals("1"));
		notiEventView.setImageResource(user.getNotiEvent().equals("1") ? R.drawable.check : R.drawable.uncheck);
		eventCheckView.setChecked(user.getNotiEvent().equals("1"));
		notiSoundsView.setImageResource(user.getNotiSounds().equals("1") ? R.drawable.check : R.drawable.uncheck);
		soundsCheckView.setChecked(user.getNotiSounds().equals("1"));
		notiVibrateView.setImageResource(user.getNotiVibrations().equals("1") ? R.drawable.check : R.drawable.uncheck);
		vibrateCheckView.setChecked(user.getNotiVibrations().equals("1"));
		
		//update Road view and Road list view in profile
		String[] roadSelected = user.getRoads().split(",");
		// For each id in the user's comma list, the matching area is found by a case-insensitive
		// id comparison, e.g. roads "3,7" checks the boxes at the indexes whose area ids are 3 and
		// 7 and adds one profile row for each; an id with no match is ignored.
		int roadCount = getApp().getAreas().size();
		boolean enLang = getApp().getLocale() == Locale.ENGLISH;
		for (String selectedId : roadSelected) {
			for (int j = 0; j < roadCount; j++) {
				// Checking the box from code fires the road checked-change listener, and the slot
				// is also set directly.
				if (getApp().getAreas().get(j).getId().equalsIgnoreCase(selectedId)) {
					((CheckBox)roadsLayout.getChildAt(j)).setChecked(true);
					roadSelects.set(j, true);
					
					View view = getActivity().getLayoutInflater().inflate(R.layout.profile_item, profileAreaLayout, false);
					TextView textView = (TextView)view.findViewById(R.id.title);
					Area area = getApp().getAreas().get(j);
					textView.setText(enLang ? area.getNameEn() : area.getName());
                    profileAreaLayout.addView(view);
					break;
				}
			}
		}
		
	        //update Event type view and Event type list view in profile 
		    String[] typeSelected = user.getNotiEventList().split(",");
		    // Same matching for event types, with a check icon on each profile row; the first
		    // matching type ends the inner loop through break.
		    int typeCount = getApp().getEventTypes().size();
		    
		    for (String selectedId2 : typeSelected) {
		        for (int j = 0; j < typeCount; j++) {
		            if (getApp().getEventTypes().get(j).getId().equalsIgnoreCase(selectedId2)) {
		                ((CheckBox)typesLayout.getChildAt(j)).setChecked(true);
		                typeSelects.set(j, true);
		                
		                View view2 = getActivity().getLayoutInflater().inflate(R.layout.profile_type, profileTypeLayout, false);
                        TextView textView2 = (TextView)view2.findViewById(R.id.title);
                        Type type = getApp().getEventTypes().get(j);
                            textView2.setText(enLang ? type.getTypeNameEn() : type.getTypeName());
                            ImageView imageView2 = (ImageView)view2.findViewById(R.id.icon);
                            imageView2.setImageResource(R.drawable.check);
                            profileTypeLayout.addView(view2);

		                // A selected type with id 0 still gets a profile row, but it is hidden,
		                // matching the hidden checkbox in onCreateView.
		                if(Integer.parseInt((getApp().getEventTypes().get(j)).getId()) == 0) {
		                	view2.setVisibility(View.GONE);			                	
		                }
		                break;
		            }
		        }
		    }
	
		    // Shows the cached profile image if an earlier login or save wrote it; the same path
		    // string is built in logout, SendUserTask and GetProfileTask, so all four must agree.
		    File profile = new File(getActivity().getCacheDir() + "profile.png");
			        if (profile.exists()) {
			            Bitmap bitmap = BitmapFactory.decodeFile(profile.getAbsolutePath());
			            userImageView.setImageBitmap(bitmap);
			            profileImageView.setImageBitmap(bitmap);
			            userImageView.setEnabled(false);
			        }
	}
    /**
     * Dispatches on the clicked view id; every branch switches panels or starts a task, and none
     * of them call the server directly.
     */
    @Override
    public void onClick(View v) {
        // Empty fields are rejected before any network call, username first, so only one message
        // shows at a time.
        if(v.getId() == R.id.login_btn) {
            hideKeyboard(passwordLoginView);
          if (usernameLoginView.getText().toString().isEmpty()) {
                Toast.makeText(getActivity(), R.string.dialog_validate_username, Toast.LENGTH_LONG).show();
                 return;
             }
          if (passwordLoginView.getText().toString().isEmpty()) {
              Toast.makeText(getActivity(), R.string.dialog_validate_password, Toast.LENGTH_LONG).show();
              return;
              }
            new LoginTask().execute();           
        }
        else if(v.getId() == R.id.register){
            // Registration clears edit mode and re-enables the username field, which edit mode
            // disables, then opens the first tab.
            isEditMode = false;
            usernameView.setEnabled(true);
            loginLayout.setVisibility(View.GONE);
            registerLayout.setVisibility(View.VISIBLE);
            formTitleView.setImageResource(R.drawable.register_title);
            submitBtn.setText(R.string.lbl_register);
            generalInfoView.callOnClick();
        }
  	  else if(v.getId() == R.id.forget_password){
          loginLayout.setVisibility(View.GONE);
          forgetPasswordLayout.setVisibility(View.VISIBLE);
      }
        else if (v.getId() == R.id.submit_btn) {
            // validate returns a string resource id; dialog_validate_empty is its success value,
            // and its text is checked with isEmpty here, so any non-empty text means a message to
            // show instead of sending.
            String validate = getString(validate());
            if (validate.isEmpty()) {
                new SendUserTask().execute();
            }
            else {
                Toast.makeText(getActivity(), validate, Toast.LENGTH_LONG).show();
            }
        }
        else if (v.getId() == R.id.cancel_btn) {
            registerLayout.setVisibility(View.GONE);
            // Cancel goes back to whichever panel opened the form, as recorded by isEditMode.
            if (isEditMode) {
                profileLayout.setVisibility(View.VISIBLE);
            }
            else {
                loginLayout.setVisibility(View.VISIBLE);
            }
        }
        else if(v.getId() == R.id.image_profile) {
        	 // Offers two choices, taking a new photo (position 0) or picking one from the gallery
        	 // (position 1).
        	 Intent intent = new Intent (Intent.ACTION_PICK);
        	 AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        	 final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        	 arrayAdapter.add("Take photo");
        	 arrayAdapter.add("Choose photo");
        	  
        	 builderSingle.setAdapter(arrayAdapter,  new DialogInterface.OnClickListener() {
        	            @Override
        	            public void onClick(DialogInterface dialog, int which) {
        	             
        	                if (which == 0) {
        	                	
    		            		  Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    		            		  
    		            		  try {
  			            			  // The file is created first so photoUri and the FileProvider
  			            			  // Uri point to the same file; if creation or launch throws,
  			            			  // the catch skips the capture and nothing is launched.
  			            			  File file = createImageFile();
  			            			  photoUri = Uri.fromFile(file);
    		  		                    // The camera app writes through a content Uri under the
    		  		                    // "<package>.fileprovider" authority, with write
    		  		                    // permission granted by the flag below; the result comes
    		  		                    // back as REQ_CROP.
    		  		                    camera.putExtra(MediaStore.EXTRA_OUTPUT,
    		  		                            FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", file));
    		  		                    camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    		  		                    startActivityForResult(camera, REQ_CROP);
    		            		  } catch (Exception e) { }
    		            		
            		            	 
        	                } else {
        						Intent intent = new Intent(Intent.ACTION_PICK);
        						// The picker is only launched when some activity can handle
        						// ACTION_PICK, so a device without one just closes the dialog.
        						if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
        							intent.setType("image/*");
        							startActivityForResult(intent, REQ_GALLERY);
        						}
        	                }
        	            }
        	        });
        	 
        	        final AlertDialog alertDialog = builderSingle.create();
        	         
        	        alertDialog.show();
    		            		        	

        }
        else if(v.getId() == R.id.dob) {
            // The picker opens on the date already in the field; if it is empty or unparsable, the
            // ParseException is ignored and the calendar keeps today's date.
            SimpleDateFormat format = new SimpleDateFormat("dd - MM - yyyy");
            Calendar cal = Calendar.getInstance();

            try {
                Date date = format.parse(dobView.getText().toString());
                cal.setTime(date);
            } catch (ParseException e) {

            }

            DatePickerDialog dateDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // Pads day and month to two digits; the picker's month is zero-based, so year
                    // 1990, monthOfYear 0, day 5 becomes "05 - 01 - 1990".
                    String day = (dayOfMonth < 10 ? "0" : "") + dayOfMonth;
                    String month = (monthOfYear+1) < 10 ? "0" + (monthOfYear+1) : "" + (monthOfYear+1);
                    dobView.setText(day + " - " + month + " - " + year);
                }
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

    		dateDialog.getDatePicker().setCalendarViewShown(false);
    		dateDialog.show();
        }
        else if(v.getId() == R.id.forget_password_btn) {
            hideKeyboard(usernameForgetView);
            new ForgetPasswordTask().execute();
        }
        else if (v.getId() == R.id.forget_password_back_btn) {
            // Back restores the request panel and hides both result panels, so another request can
            // be made.
            forgetPasswordRequestLayout.setVisibility(View.VISIBLE);
            forgetPasswordSucceedLayout.setVisibility(View.GONE);
            forgetPasswordFailedLayout.setVisibility(View.GONE);
        }
        else if(v.getId() == R.id.edit_btn) {
            // Edit mode locks the username, since the account is identified by the stored id, and
            // re-runs notiStatusEnable so sound and vibrate match the loaded checkboxes.
            isEditMode = true;
            usernameView.setEnabled(false);
            profileLayout.setVisibility(View.GONE);
            registerLayout.setVisibility(View.VISIBLE);
            formTitleView.setImageResource(R.drawable.edit_title);
            submitBtn.setText(R.string.lbl_submit);
            generalInfoView.callOnClick();
            notiStatusEnable();
        			
        }
        else if (v.getId() == R.id.logout_btn) {
            try {
            	// The token field is cleared before the task starts, so SendUserToken sends the
            	// user id with an empty token.
            	userTokenView.setText("");
            	new SendUserToken().execute();
                getApp().setUser(null);
                // Removes every cached user row; the in-memory user is cleared just before.
                dao.deleteBuilder().delete();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            ViewCheckFalse();
            File profile = new File(getActivity().getCacheDir() + "profile.png");
            if (profile.exists()) {
                profile.delete();
            }
            // Clears every area and type selection in both the checkboxes and the lists, so a
            // later registration starts empty.
            for (int i=0; i < getApp().getAreas().size(); i++) {
                ((CheckBox)roadsLayout.getChildAt(i)).setChecked(false);
                roadSelects.set(i, false);
            }
            for (int i=0; i < getApp().getEventTypes().size(); i++) {
                ((CheckBox)typesLayout.getChildAt(i)).setChecked(false);
                typeSelects.set(i, false);
            }
            
          //Retrieve the saved values.
    		SharedPreferences sharedPreferences =
    	    getActivity().getSharedPreferences("App_Config", Context.MODE_PRIVATE);
    		// Pre-fills the login username from preferences; setSharePref stores it on each
    		// successful login.
    		UserName = sharedPreferences.getString("UserName","");

    		   usernameLoginView.setText(UserName);
   	 		   passwordLoginView.setText(UserPassword);

            profileLayout.setVisibility(View.GONE);
            loginLayout.setVisibility(View.VISIBLE);

            
    		// Marks the stored id as "nouser" rather than removing it, then hides the activity's
    		// counters and clears the launcher badge.
    		removeSharePref();
    		notiCountHide();
    		ShortcutBadger.removeCount(getActivity());
   		
        }
    }
    
    /**
     * One listener type for all three tabs: it resets every tab to unselected and hides all three
     * panels, then highlights the clicked tab and shows its panel, so exactly one panel is visible
     * afterwards.
     */
    private class ChangeTabListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            hideKeyboard();

            generalInfoView.setBackgroundResource(R.drawable.bg_tab_not_select);
            subscribeView.setBackgroundResource(R.drawable.bg_tab_not_select);
            routeView.setBackgroundResource(R.drawable.bg_tab_not_select);
            generalInfoView.setTextColor(getResources().getColor(android.R.color.black));
            subscribeView.setTextColor(getResources().getColor(android.R.color.black));
            routeView.setTextColor(getResources().getColor(android.R.color.black));
            generalInfoLayout.setVisibility(View.GONE);
            subscribeLayout.setVisibility(View.GONE);
            routeLayout.setVisibility(View.GONE);

            if (v.getId() == R.id.general_info) {
                generalInfoView.setBackgroundResource(R.drawable.bg_tab_select);
                generalInfoView.setTextColor(getResources().getColor(R.color.green));
                generalInfoLayout.setVisibility(View.VISIBLE);
            }
            else if (v.getId() == R.id.subscribe) {
                subscribeView.setBackgroundResource(R.drawable.bg_tab_select);
                subscribeView.setTextColor(getResources().getColor(R.color.green));
                subscribeLayout.setVisibility(View.VISIBLE);
            }
            else if (v.getId() == R.id.route) {
                routeView.setBackgroundResource(R.drawable.bg_tab_select);
                routeView.setTextColor(getResources().getColor(R.color.green));
                routeLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Logs in with the typed username and the password Base64-encoded; on success it stores the
     * returned user and starts the post-login chain, on failure it clears only the password and
     * shows a toast.
     */
    private class LoginTask extends AsyncTask<Void, Void, User> {
        @Override
        protected User doInBackground(Void... params) {
        	// Base64.DEFAULT appends a line break, which trim removes so the server receives only
        	// the encoded text.
        	return  SoapConnector.login(usernameLoginView.getText().toString(),
                    Base64.encodeToString(passwordLoginView.getText().toString().getBytes(), Base64.DEFAULT).trim());
                    }
        @Override
        protected void onPostExecute(User user) {
        	if (user != null) {
                try {
                    // Empties the user table before inserting, so only the newly logged-in user
                    // stays cached.
                    dao.deleteBuilder().delete();
                    dao.create(user);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                getApp().setUser(user);
                usernameLoginView.setText("");
                passwordLoginView.setText("");
                loginLayout.setVisibility(View.GONE);
                profileLayout.setVisibility(View.VISIBLE);
                // Order matters: the current user must be set before setUpMemberForm and
                // setSharePref, which both read it.
                setUpMemberForm();
                setSharePref();
				new GetGcmTask().execute(user.getId());
				new SendUserToken().execute();
                // The user's profileImage field is used here as a URL to download from.
                new GetProfileTask().execute(user.getProfileImage());
            }
            else {
                passwordLoginView.setText("");
                Toast.makeText(getActivity(), R.string.dialog_login_failed, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    private class LoginByPass extends AsyncTask<Void, Void, User> {
        @Override
        protected User doInBackground(Void... params) {
      		//Retrieve the saved values.
    		SharedPreferences sharedPreferences =
    		getActivity().getSharedPreferences("App_Config", Context.MODE_PRIVATE);
    		UserName = sharedPreferences.getString("UserName","");
    		UserPassword = sharedPreferences.getString("Password","");


    			return SoapConnector.login(UserName, Base64.encodeToString(UserPassword.getBytes(), Base64.DEFAULT).trim());
    	}

        @Override
        protected void onPostExecute(User user) {
            if (user != null) {
                try {
                    dao.deleteBuilder().delete();
                    dao.create(user);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                getApp().setUser(user);
                usernameLoginView.setText("");
                passwordLoginView.setText("");
                loginLayout.setVisibility(View.GONE);
                profileLayout.setVisibility(View.VISIBLE);
                setUpMemberForm();
                setSharePref();
				new GetGcmTask().execute(user.getId());
				new SendUserToken().execute();
                new GetProfileTask().execute(user.getProfileImage());
            }
            else {
                passwordLoginView.setText("");
                Toast.makeText(getActivity(), R.string.dialog_login_failed, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Builds a User from the form, uploads it as an update or a registration, and on success
     * caches it locally, refreshes the profile and writes the avatar to profile.png.
     */
    private class SendUserTask extends AsyncTask<Void, Void, Boolean> {
        private User user;
        private Bitmap bitmap;
        private String password;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), "", "Sending data...");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The avatar is taken from whatever the ImageView shows, JPEG-compressed at quality
            // 100 and Base64-encoded into the user's profileImage.
            bitmap = ((BitmapDrawable) profileImageView.getDrawable()).getBitmap();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] array = baos.toByteArray();
            String profileImage = Base64.encodeToString(array, Base64.DEFAULT);
            StringBuilder builder = new StringBuilder();
            StringBuilder builder2 = new StringBuilder();

            // Joins the ids of the selected slots with commas; e.g. selected areas with ids 3 and
            // 7 give "3,7,", and the setter below drops the final comma to send "3,7", or "" when
            // nothing is selected.
            for (int i=0; i < roadSelects.size(); i++) {
				if (roadSelects.get(i)) {
				   builder.append(getApp().getAreas().get(i).getId()).append(",");
	
				}
			}
            for (int i=0; i < typeSelects.size(); i++) {
				if (typeSelects.get(i)) {
				   builder2.append(getApp().getEventTypes().get(i).getId()).append(",");
	
				}
			}
            String roadId = builder.toString();
            String typeId = builder2.toString();
            user = new User();
            user.setFirstName(firstNameView.getText().toString());
            user.setLastName(lastNameView.getText().toString());
            user.setPid(pidView.getText().toString());
            user.setCareer(careerView.getText().toString());
            user.setEmail(emailView.getText().toString());
            user.setName(usernameView.getText().toString());
            user.setProfileImage(profileImage);
            user.setGender(genderView.getSelectedItemPosition() + "");
            user.setRoads(roadId.isEmpty() ? "" : roadId.substring(0, roadId.length() - 1));
            user.setNotiEventList(typeId.isEmpty() ? "" : typeId.substring(0,typeId.length() - 1));
            user.setNotiPublic(publicCheckView.isChecked() ? "1" : "0");
            user.setNotiEvent(eventCheckView.isChecked() ? "1" : "0");
			user.setNotiStatus(notiStatusValue);
            user.setNotiSounds(soundsCheckView.isChecked() ? "1" : "0");
            user.setNotiVibrations(vibrateCheckView.isChecked() ? "1" : "0");
			user.setNotiPublicCount("0");
			user.setNotiEventCount("0");
			
            // In edit mode an empty password field keeps the stored password; otherwise the typed
            // one is used, and validate has already required it to match the confirmation.
            if (isEditMode && passwordView.getText().toString().isEmpty()) {
                password = getApp().getCurrentUser().getPassword();
            }
            else {
                password = passwordView.getText().toString();
            }

            // Sent Base64-encoded and trimmed, as in login; the plain value is kept in the
            // password field for the local copy.
            user.setPassword(Base64.encodeToString(password.getBytes(), Base64.DEFAULT).trim());

            try {
				SimpleDateFormat format = new SimpleDateFormat("dd - MM - yyyy");
				// A date that cannot be parsed is replaced by the current date instead of failing
				// the request.
				Date date  = format.parse(dobView.getText().toString());
                user.setDob(date);
            } catch (ParseException e) {
                user.setDob(new Date());
            }

            // Updates reuse the current user's id; registrations go without an id.
            if (isEditMode) {
                user.setId(getApp().getCurrentUser().getId());
                return SoapConnector.updateMember(user);
            }
            else {
                return SoapConnector.registerMember(user);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Closes the dialog from onPreExecute before any other handling, so it closes on
            // failure as well.
            progressDialog.dismiss();
            if (result != null && result) {
                try {
                    // The locally stored user keeps the plain password rather than the encoded
                    // one, which is what edit mode reuses when the field is left empty.
                    user.setPassword(password);
                    dao.createOrUpdate(user);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                
                getApp().setUser(user);
                if (isEditMode) {
                    Toast.makeText(getActivity(), R.string.dialog_profile_updated, Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(getActivity(), R.string.dialog_profile_registered, Toast.LENGTH_LONG).show();
                }

                // Refreshes the profile from the new user, then replaces profile.png with a PNG of
                // the uploaded bitmap so later form fills show it.
                setUpMemberForm();
                File profile = new File(getActivity().getCacheDir() + "profile.png");
                if (profile.exists()) {
                    profile.delete();
                }
                try {
                    FileOutputStream out = new FileOutputStream(profile.getAbsolutePath());
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                userImageView.setImageBitmap(bitmap);
                profileImageView.setImageBitmap(bitmap);


                registerLayout.setVisibility(View.GONE);
                // After a successful registration the login panel is shown, so the new user still
                // logs in; after an update the profile panel returns.
                if (isEditMode) {
                    profileLayout.setVisibility(View.VISIBLE);
                }
                else {
                    loginLayout.setVisibility(View.VISIBLE);
                }
            }
            else if (isEditMode) {
                Toast.makeText(getActivity(), "Update failed", Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(getActivity(), "Register failed", Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Downloads the avatar from the given URL; any IOException yields null, and a null result
     * leaves the current images and cache file unchanged.
     */
    private class GetProfileTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                return bitmap;
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                // On success the download replaces profile.png and is shown in both image views.
                File profile = new File(getActivity().getCacheDir() + "profile.png");
                if (profile.exists()) {
                    profile.delete();
                }
                try {
                    FileOutputStream out = new FileOutputStream(profile.getAbsolutePath());
                    result.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                userImageView.setImageBitmap(result);
                profileImageView.setImageBitmap(result);
            }
        }
    }
    
    /**
     * Fetches unread counts for a user id and shows them in the activity's two counter views and
     * as the launcher badge.
     */
    private class GetGcmTask extends AsyncTask<String, Void, Gcm> {
        @Override
        protected Gcm doInBackground(String... params) {
            return SoapConnector.getGcm(params[0]);
        }

        @Override
        protected void onPostExecute(Gcm gcm) {
            if (gcm != null) {
                TextView infoTextView = (TextView) getActivity().findViewById(R.id.info_count);
                TextView eventTextView = (TextView) getActivity().findViewById(R.id.event_count);

                infoTextView.setText(gcm.getNotiPublicCount());
                eventTextView.setText(gcm.getNotiEventCount());
                // The badge is cleared before the new total is applied, so a total of zero leaves
                // no badge.
                ShortcutBadger.removeCount(getActivity());
                // Both counts must be decimal strings, since they are parsed here and again below;
                // e.g. "4" and "12" give a badge of 16.
                int total = Integer.parseInt(gcm.getNotiPublicCount()) + Integer.parseInt(gcm.getNotiEventCount());

                if(Integer.parseInt(gcm.getNotiPublicCount()) > 0){
                	// Padding and text size follow the count's digit count: one digit gets wide
                	// padding at 11sp, two digits tighter padding at 11sp, and three or more
                	// digits 9sp text; a count of 0 hides the view.
                	if (gcm.getNotiPublicCount().length() == 1 ) {
        			    infoTextView.setPadding(dp2px(7),dp2px(3),dp2px(7),dp2px(3));
        			    infoTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        			}
        			else if (gcm.getNotiPublicCount().length() == 2 ) {
        				infoTextView.setPadding(dp2px(4),dp2px(3),dp2px(5),dp2px(3));
        				infoTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        			}
        			else {
        				infoTextView.setPadding(dp2px(4),dp2px(5),dp2px(4),dp2px(5)); 
        				infoTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9f);
        			}
        			infoTextView.setVisibility(View.VISIBLE);
                }
                else {
        			infoTextView.setVisibility(View.GONE);
                }

				// Same sizing rule for the event counter.
				if(Integer.parseInt(gcm.getNotiEventCount()) > 0){
	                if (gcm.getNotiEventCount().length() == 1 ) {
			    	    eventTextView.setPadding(dp2px(7),dp2px(3),dp2px(7),dp2px(3));
			    	    eventTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
			    	}
			    	else if (gcm.getNotiEventCount().length() == 2 ) {
			    		eventTextView.setPadding(dp2px(4),dp2px(3),dp2px(5),dp2px(3));
			    		eventTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
			    	}
			    	else {
			    		eventTextView.setPadding(dp2px(4),dp2px(5),dp2px(4),dp2px(5)); 			    	  
			    		eventTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9f);
			    		}
	             	
				     eventTextView.setVisibility(View.VISIBLE);
				}
							
				else {
					eventTextView.setVisibility(View.GONE);
				}
				
				if (total > 0) {
                ShortcutBadger.applyCount(getActivity(), total);
                }
            }
        }
    }
    
    /**
     * Sends the user id and token text from the hidden form fields; the result is ignored. Logout
     * clears the token field first and so sends an empty token.
     */
    private class SendUserToken extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
        	
            return SoapConnector.sendTokenNoti(userIdView.getText().toString(),
            		userTokenView.getText().toString());
            }
        @Override
        protected void onPostExecute(Boolean result) {
        	
        }
    }
    
       
    /**
     * Requests a password reset for the typed username and then shows either the success or the
     * failure panel; the request panel stays hidden until the back button restores it.
     */
    private class ForgetPasswordTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(getActivity(), "", "Requesting password...");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return SoapConnector.forgetPassword(usernameForgetView.getText().toString());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The result is unboxed directly in the if below, so it relies on SoapConnector
            // returning a non-null Boolean.
            dialog.dismiss();
            forgetPasswordRequestLayout.setVisibility(View.GONE);
            usernameForgetView.setText("");
            if (result) {
            	forgetPasswordSucceedLayout.setVisibility(View.VISIBLE);
            }
            else {
            	forgetPasswordFailedLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Checks fields in a fixed order and stops at the first failure, focusing that field and
     * returning its message resource id; if every check passes it returns dialog_validate_empty.
     */
    private int validate() {
        String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern pattern = Pattern.compile(emailPattern);
        Matcher matcher = pattern.matcher(emailView.getText().toString());

        if (usernameView.getText().toString().isEmpty()) {
			usernameView.requestFocus();
            return R.string.dialog_validate_username;
        }
        else if (firstNameView.getText().toString().isEmpty()) {
            firstNameView.requestFocus();
            return R.string.dialog_validate_firstname;
        }
        else if (lastNameView.getText().toString().isEmpty()) {
            lastNameView.requestFocus();
            return R.string.dialog_validate_lastname;
        }
        else if (!validatePid(pidView.getText().toString())) {
            pidView.requestFocus();
            return R.string.dialog_validate_pid;
        }
        else if (careerView.getText().toString().isEmpty()) {
            careerView.requestFocus();
            return R.string.dialog_validate_career;
        }
        else if (dobView.getText().toString().isEmpty()) {
            dobView.requestFocus();
            return R.string.dialog_validate_dob;
        }
        else if (!matcher.matches()) {
            emailView.requestFocus();
            return R.string.dialog_validate_email;
        }
        else if (passwordView.getText().toString().isEmpty() && !isEditMode){
            passwordView.requestFocus();
            return R.string.dialog_validate_password;
        }
        else if(!passwordView.getText().toString().isEmpty() && confirmPasswordView.getText().toString().isEmpty()) {
            confirmPasswordView.requestFocus();
            return R.string.dialog_validate_confirm_password;
        }
        else if(!passwordView.getText().toString().equals(confirmPasswordView.getText().toString())) {
            confirmPasswordView.requestFocus();
            return R.string.dialog_validate_confirm_password_not_match;
        }
        else if (genderView.getSelectedItemPosition() == 0) {
            genderView.requestFocus();
            return R.string.dialog_validate_gender;
        }
        return R.string.dialog_validate_empty;
    }

    /**
     * Accepts exactly 13 characters whose last digit is a checksum of the first twelve; a
     * non-digit character among the first twelve makes Integer.parseInt throw
     * NumberFormatException, which this method does not catch.
     */
    private boolean validatePid(String pid) {
    	//test 13 number
        if (pid.isEmpty() || pid.length() != 13) {
            return false;
        }

        // Weights run from 13 down to 2 over the first twelve digits; e.g. "123456789012" gives
        // 13+24+33+40+45+48+49+48+45+0+3+4 = 352.
        int sum = 0;
        for (int i=0, j=13; i<pid.length()-1; i++, j--) {
            sum +=  Integer.parseInt(pid.substring(i, i+1)) * j;
        }

        // The check digit is "1" when the remainder is 0, "0" when it is 1, and 11 minus the
        // remainder otherwise; 352 % 11 = 0, so "1234567890121" is accepted, and a remainder of 3
        // would require 8.
        int n = sum % 11;
        String digit = "0";

        if (n == 0) {
            digit = "1";
        }
        else if ( n == 1) {
            digit = "0";
        }
        else {
            digit = (11 - n) + "";
        }

        // Compares against the 13th character only.
        return digit.equals(pid.substring(12, 13));
    }
    
    /**
     * Saves the current user's id and name and removes any stored password; it also starts a
     * counter fetch for that user. With no current user, only an empty commit is made.
     */
    private void setSharePref() {

		editor = getActivity().getSharedPreferences(P_NAME, Context.MODE_PRIVATE).edit();
		
		if (getApp().getCurrentUser() != null) {
        User    user = getApp().getCurrentUser();
        new GetGcmTask().execute(user.getId());

        // Add the register data to the objects.
        editor.putString(USERID, user.getId()); 		
        editor.putString(USERNAME, user.getName());
        editor.remove(PASSWORD);
        editor.commit();	                                           
        }   
     editor.commit();
	}
    
    
    /**
     * Overwrites the stored id with the marker "nouser" and leaves the username in place, so the
     * login field can still be pre-filled.
     */
    private void removeSharePref() {
		
		editor = getActivity().getSharedPreferences(P_NAME, Context.MODE_PRIVATE).edit(); 
		editor.putString(USERID, "nouser");
        editor.commit();
        
	}
    
    /**
     * Converts dp to pixels with the screen density, rounded to nearest; e.g. density 2.0 and 7dp
     * give (int)(14 + 0.5) = 14.
     */
    private int dp2px(int dp) {

    	return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
    
}
