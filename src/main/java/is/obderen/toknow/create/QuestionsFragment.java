/*
 * Runs a screen for editing quiz questions. Each question has text fields for the question and
 * four answer choices, plus one photo or audio clip held as a Base64 string. The quiz object taken
 * from the hosting activity in onResume holds all questions. setQuestion copies the visible fields
 * into it through saveCurrent, clears the views, moves the current index and loads the target
 * question. Audio is recorded to a file, read back and encoded into the audio string, then decoded
 * to a separate file for playback. Two Timers post to Handlers so that each tick updates views on
 * the Handler's thread.
 */
package is.obderen.toknow.create;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import is.obderen.toknow.ConfirmDialog;
import is.obderen.toknow.ImageProcessing;
import is.obderen.toknow.R;
import is.obderen.toknow.StringToImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;

public class QuestionsFragment extends Fragment {
  
  /**
   * Request codes passed with the camera and gallery launches.
   */
  public final static int TAKEN_PHOTO = 1;
  public final static int UPLOADED_PHOTO = 2;
  
  /**
   * Taken from the hosting CreateActivity in onResume and null before that; every navigation and
   * save method reads it.
   */
  Quiz quiz = null;
  
  //in base 64
  private String image = "";
  /**
   * Base64 clip of the current question. Any string under 50 characters counts as no clip, just as
   * for image.
   */
  private String audio = "";
  
  /**
   * Player for the current clip, built in loadImageAndAudio and released there before each
   * replacement.
   */
  MediaPlayer mediaPlayer;
  
  /**
   * Target path the camera writes to. It is kept in saved state so onPhotoTaken can still read it
   * after the fragment is recreated.
   */
  String imageFilePath = "";
  
  /**
   * The dialogs are kept as fields because their listeners, saveAudioToQuestion and updateTime
   * dismiss or update them after the opening method returns.
   */
  Dialog dialogPhoto = null;
  Dialog dialogAudio = null;
  
  /**
   * 1 until the first onResume has loaded a question without saving, then 0 so that later resumes
   * save first. It survives recreation through the saved state.
   */
  private int firstOpen = 1;
  
  //recording variables
  boolean isRecording = false;
  MediaRecorder recorder = new MediaRecorder();
  /**
   * Recording target set in startRecording and read afterwards by addRecordingToMediaLibrary and
   * saveAudioToQuestion.
   */
  File audioFile = null;
  boolean reachedTimeLimit = false;
  /**
   * Ticks counted in the current recording, one per second. stopRecording resets it.
   */
  private int timerCount = 0;
  /**
   * Replaced in every startRecording, because a cancelled java.util.Timer cannot schedule new
   * tasks.
   */
  private Timer timer = new Timer();
  /**
   * Ticks every 10 ms during playback to refresh the time label and seek bar. It is replaced on
   * each play for the same reason as timer.
   */
  public Timer audioTimer  = new Timer();
  private boolean isPlayingAudio = false;
  /**
   * True while the user drags the seek bar, so that playback ticks do not move the thumb under the
   * finger.
   */
  private boolean isSeeking = false;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Reads back the three values written in onSaveInstanceState, under the same keys.
    if (savedInstanceState != null) {
      imageFilePath = savedInstanceState.getString("imageFilePath");
      image = savedInstanceState.getString("image");
      firstOpen = savedInstanceState.getInt("firstOpen");
    }
    
    getView().findViewById(R.id.create_questions_btn_add)
      .setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          addNew();
        }
      });
    
    getView().findViewById(R.id.create_questions_btn_delete)
      .setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Deletion happens only after confirmation: onYes deletes and then closes the dialog.
          ConfirmDialog dialog = new ConfirmDialog(getActivity()) {
            @Override
            protected void onYes() {
              delete();
              dismiss();
            }
          };
          dialog.setTitle(getString(R.string.createQuiz_dialogDeleteQuestion));
          dialog.show();
        }
      });
    
    getView().findViewById(R.id.create_questions_iv_photo)
      .setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          onPhotoClicked(view);
        }
      });
    
    getView().findViewById(R.id.create_questions_iv_audio)
      .setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          onAudioClicked(view);
        }
      });
    
    // The change control on the playback bar opens the same audio dialog as the audio icon.
    getView().findViewById(R.id.create_questions_audio_change)
      .setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          onAudioClicked(view);
        }
      });
    
    getView().findViewById(R.id.create_questions_audio_play)
      .setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          playPauseAudio(view);
        }
      });
    
    final SeekBar seekBar = (SeekBar) getView().findViewById(R.id.create_questions_audio_seek);
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        isSeeking = true;
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        isSeeking = false;
        // Progress runs from 0 to 1000, so for example an 8000 ms clip with progress 250 seeks to
        // 8000*250/1000 = 2000 ms.
        mediaPlayer.seekTo(mediaPlayer.getDuration() * seekBar.getProgress() / 1000);
        updateAudioPlayerTime();
      }
    });
    
    // Gives the question text field the input focus.
    getActivity().findViewById(R.id.create_questions_et_question).requestFocus();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putString("imageFilePath", imageFilePath);
    outState.putString("image", image);
    outState.putInt("firstOpen", firstOpen);
    
    super.onSaveInstanceState(outState);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    return inflater.inflate(R.layout.fragment_create_questions, container, false);
  }
  
  /**
   * Sets a specific question
   * Sets info at initialisation and overrides info on navigation
   * 
   * @param  nr what question to jump to, 1 based
   */
  private void setQuestion(int nr, boolean save) {
    // Saving has to come before clear, since clear empties the fields and the media strings that
    // saveCurrent reads.
    if (save)  saveCurrent();
    clear();
    // The index is set even when it is out of range. In that case only load and updateNav are
    // skipped, which leaves the views cleared.
    quiz.setCurrQuestion(nr);
    if (nr <= 0 || nr > quiz.getNumOfQuestions()) {
      Log.e("QuestionCreatorActivity", "numOfQuestions exceeds bounds");
    } else {
      load();
      updateNav();
    }
  }
  
  /**
   * Blanks all five text fields and both media strings. loadImageAndAudio then shows the camera
   * placeholder and the audio icon, and hides the player.
   */
  private void clear() {
    ((EditText) getView().findViewById(R.id.create_questions_et_question)).setText("");
    int c_ids[] = {
        R.id.create_questions_et_c1, R.id.create_questions_et_c2,
        R.id.create_questions_et_c3, R.id.create_questions_et_c4};
    for (int i = 0; i < 4; i++) {
      ((EditText) getView().findViewById(c_ids[i])).setText("");
    }
    image = "";
    audio = "";
    
    loadImageAndAudio();
  }
  
  /**
   * Fills the views from quiz's current question. getC must return at least four entries, or the
   * loop throws.
   */
  private void load() {
    Question question = quiz.getCurrQuestionObj();
    ((EditText) getView().findViewById(R.id.create_questions_et_question))
        .setText(question.getQuestion());
    String[] c = question.getC();
    int c_ids[] = {
        R.id.create_questions_et_c1, R.id.create_questions_et_c2,
        R.id.create_questions_et_c3, R.id.create_questions_et_c4};
    for (int i = 0; i < 4; i++) {
      ((EditText) getView().findViewById(c_ids[i])).setText(c[i]);
    }
    
    image = question.getImg();
    audio = question.getAudio();
    
    loadImageAndAudio();
  }
  
  /**
   * Picks one of three layouts from the two strings, and a photo takes precedence. With both
   * strings long, only the photo is shown; with neither, both icons appear with the camera
   * picture; with only audio, the playback bar replaces both icons.
   */
  private void loadImageAndAudio() {
    // These locals shadow the image and audio string fields, which is why the strings are read
    // below as this.image and this.audio.
    ImageView image = (ImageView) getView().findViewById(R.id.create_questions_iv_photo);
    ImageView audio = (ImageView) getView().findViewById(R.id.create_questions_iv_audio);
    LinearLayout audioPlay = (LinearLayout) getView().findViewById(R.id.create_questions_play_audio);
    
    if (imageEmpty() && audioEmpty()) {
      image.setImageResource(R.drawable.camera);
      image.setVisibility(View.VISIBLE);
      audio.setVisibility(View.VISIBLE);
      audioPlay.setVisibility(View.GONE);
    } else if (!imageEmpty()) {
      Bitmap bmp = StringToImage.stringToImage(this.image, getActivity());
      image.setImageBitmap(bmp);
      audio.setVisibility(View.GONE);
      image.setVisibility(View.VISIBLE);
      audioPlay.setVisibility(View.GONE);
    } else if (!audioEmpty()) {
      image.setVisibility(View.GONE);
      audio.setVisibility(View.GONE);
      audioPlay.setVisibility(View.VISIBLE);
      
      //Transform audio strings to audio file
      byte[] bytes = Base64.decode(this.audio, Base64.DEFAULT);
      
      FileOutputStream fileOutputStream = null;
      
      String root = Environment.getDataDirectory().toString();
      // Playback uses audioPlay.3gp, a different file from audioSave.3gp, the recording target in
      // startRecording.
      File sampleDir = new File(root + "/data/is.obderen.toknow/files/audio");
      sampleDir.mkdirs();
      String fileName = "audioPlay.3gp";
      File audioFile = new File(sampleDir, fileName);
      
      try {
        // false opens the file for overwrite, so each decoded clip replaces what the file held
        // before.
        fileOutputStream = new FileOutputStream(audioFile, false);
        fileOutputStream.write(bytes);
        fileOutputStream.close();
      } catch (FileNotFoundException fnfe) {
        fnfe.printStackTrace();
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
      
      try {
        // The player of the clip shown before is let go first.
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(audioFile.getAbsolutePath());
        // prepare runs synchronously, so getDuration is valid in the updateAudioPlayerTime call
        // just below.
        mediaPlayer.prepare();
      } catch (IOException e) {
        e.printStackTrace();
      }
      
      updateAudioPlayerTime();
    }
  }
  
  private boolean imageEmpty() {
    // A null string, an empty string or, say, a 10-character string all return true. Only strings
    // of 50 or more characters count as a photo.
    return (image == null || image.equals("") || image.length() < 50);
  }
  
  private boolean audioEmpty() {
    return (audio == null || audio.equals("") || audio.length() < 50);
  }
  
  /**
   * Builds a new Question from the five fields and both media strings, and hands it to
   * quiz.updateQuestion. When getView() is null, as it is for a fragment without a view, the
   * resulting NullPointerException is caught and nothing is saved.
   */
  public void saveCurrent() {
    try {
      Question question = new Question();
      Editable tmp = ((EditText) getView()
          .findViewById(R.id.create_questions_et_question)).getText();
      if (tmp != null) {
        question.setQuestion(tmp.toString());
      }
      int c_ids[] = {
          R.id.create_questions_et_c1, R.id.create_questions_et_c2,
          R.id.create_questions_et_c3, R.id.create_questions_et_c4};
      String[] c = new String[4];
      for (int i = 0; i < 4; i++) {
        tmp = ((EditText) getView().findViewById(c_ids[i])).getText();
        // Null text is stored as an empty string, so no entry of c is null.
        if (tmp != null) {
          c[i] = tmp.toString();
        } else {
          c[i] = "";
        }
      }
      question.setC(c);
      question.setImg(image);
      question.setAudio(audio);
      
      quiz.updateQuestion(question);
    } catch(NullPointerException e) {    
      e.printStackTrace();
    }
  }
  
  /**
   * For example, with 3 questions and question 2 shown: addQuestion is called, the count becomes
   * 4, and setQuestion(3, true) saves question 2 before showing 3.
   */
  private void addNew() {
    quiz.addQuestion();
    quiz.setNumOfQuestions(quiz.getNumOfQuestions() + 1);
    setQuestion(quiz.getCurrQuestion() + 1, true);
  }
  
  /**
   * For example, with 3 questions and question 3 shown: question 3 is deleted, current drops to 2,
   * the count becomes 2, and question 2 is loaded. save is false because the fields still hold the
   * deleted question. With one question, only deleteQuestion runs.
   */
  private void delete() {
    quiz.deleteQuestion(quiz.getCurrQuestion());
    
    if (quiz.getNumOfQuestions() > 1) {
      //fix current question to allow for removing last questions
      if (quiz.getCurrQuestion() == quiz.getNumOfQuestions()) {
        quiz.setCurrQuestion(quiz.getCurrQuestion() - 1);
      }
      
      quiz.setNumOfQuestions(quiz.getNumOfQuestions() - 1);
      setQuestion(quiz.getCurrQuestion(), false);
    }
  }
  
  /**
   * Enables the controls from the count and the current index. Delete is off at one question, add
   * at 1000, previous at the first and next at the last. The listeners read the current index when
   * clicked. An out-of-range index returns early and leaves the "2/5"-style counter text
   * unchanged.
   */
  private void updateNav() {
    View view = getView();
    if (quiz.getNumOfQuestions() == 1) {
      view.findViewById(R.id.create_questions_btn_delete).setEnabled(false);
    } else {
      view.findViewById(R.id.create_questions_btn_delete).setEnabled(true);
    }
    if (quiz.getNumOfQuestions() == 1000) {
      view.findViewById(R.id.create_questions_btn_add).setEnabled(false);
    } else {
      view.findViewById(R.id.create_questions_btn_add).setEnabled(true);
    }
    if (quiz.getCurrQuestion() == 1) {
      view.findViewById(R.id.create_questions_btn_previous).setEnabled(false);
    } else {
      if (quiz.getCurrQuestion() > 1 && quiz.getCurrQuestion() <= quiz.getNumOfQuestions()) {
        TextView btn = (TextView) view.findViewById(R.id.create_questions_btn_previous);
        btn.setEnabled(true);
        btn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            setQuestion(quiz.getCurrQuestion() - 1, true);
          }
        });
      } else {
        Log.e("QuestionCreatorActivity", "numOfQuestions exceeds bounds");
        return;
      }
    }
    if (quiz.getCurrQuestion() == quiz.getNumOfQuestions()) {
      view.findViewById(R.id.create_questions_btn_next).setEnabled(false);
    } else {
      if (quiz.getCurrQuestion() > 0 && quiz.getCurrQuestion() < quiz.getNumOfQuestions()) {
        TextView btn = (TextView) view.findViewById(R.id.create_questions_btn_next);
        btn.setEnabled(true);
        btn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            setQuestion(quiz.getCurrQuestion() + 1, true);
          }
        });
      } else {
        Log.e("QuestionCreatorActivity", "numOfQuestions exceeds bounds");
        return;
      }
    }
    ((TextView) getView().findViewById(R.id.create_questions_tv_info))
        .setText(quiz.getCurrQuestion() + "/" + quiz.getNumOfQuestions());
  }
  
  /**
   * Offers four choices. Remove takes effect at once. Take and choose only launch another
   * activity, and their result comes back through onPhotoTaken or onPhotoUploaded.
   */
  private void onPhotoClicked(View v) {
    dialogPhoto = new Dialog(getActivity());
    dialogPhoto.setContentView(R.layout.dialog_photo);
    dialogPhoto.setTitle(getString(R.string.createQuiz_dialogUploadPhoto));
    dialogPhoto.setCancelable(true);
    
    //Remove photo
    LinearLayout llRemove = (LinearLayout) dialogPhoto.findViewById(R.id.photo_ll_removecurrentphoto);
    llRemove.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        image = "";
        dialogPhoto.dismiss();
        // The removal is saved into quiz before the views are redrawn from the now empty string.
        saveCurrent();
        loadImageAndAudio();
      }
    });
    
    //take photo call take picture()
    LinearLayout llTakePhoto = (LinearLayout) dialogPhoto.findViewById(R.id.photo_ll_takephoto);
    llTakePhoto.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        takePhoto();
        dialogPhoto.dismiss();
      }
    });
    
    //choose from library call upload photo
    LinearLayout llChooseFromLibrary = (LinearLayout) dialogPhoto.findViewById(R.id.photo_ll_choosefromlibrary);
    llChooseFromLibrary.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        uploadPhoto();
        dialogPhoto.dismiss();
      }
    });
    
    //Dismiss dialog
    LinearLayout llCancel = (LinearLayout) dialogPhoto.findViewById(R.id.photo_ll_cancel);
    llCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialogPhoto.dismiss();
      }
    });
    
    if (dialogPhoto != null) {
      dialogPhoto.show();
    }
  }
  
  /**
   * The dialog stays open while recording, because updateTime writes the elapsed time into its
   * audio_tv_record view.
   */
  private void onAudioClicked(View v) {
    dialogAudio = new Dialog(getActivity());
    dialogAudio.setContentView(R.layout.dialog_audio);
    dialogAudio.setTitle(getString(R.string.createQuiz_dialogUploadAudio));
    dialogAudio.setCancelable(true);
    
    //Remove audio
    LinearLayout llRemove = (LinearLayout) dialogAudio.findViewById(R.id.audio_ll_removecurrentaudio);
    llRemove.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        audio = "";
        dialogAudio.dismiss();
        saveCurrent();
        loadImageAndAudio();
      }
    });
    
    //start or stop recording
    LinearLayout llRecordAudio = (LinearLayout) dialogAudio.findViewById(R.id.audio_ll_recordAudio);
    llRecordAudio.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        recordAudio();
      }
    });
    
    
    //Dismiss dialog
    LinearLayout llCancel = (LinearLayout) dialogAudio.findViewById(R.id.audio_ll_cancel);
    llCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialogAudio.dismiss();
      }
    });
    
    if (dialogAudio != null) {
      dialogAudio.show();
    }
  }
  
  
  /**
   * Toggles on isRecording. An IllegalStateException sends control to stopRecording, which cancels
   * the timer and releases the recorder. An IOException is only printed, and isRecording stays
   * true, so the next tap stops.
   */
  private void recordAudio() {
    System.out.println("RECORD onRecordClicked");
    if (!isRecording) {
      System.out.println("RECORD onRecordClicked isRecording");
      try {
        startRecording();
      } catch (IOException e) {
        e.printStackTrace();
      } catch (IllegalStateException ise) {
        ise.printStackTrace();
        stopRecording(); 
      }
    } else {
      stopRecording();
      System.out.println("RECORD onRecordClicked !isRecording");
    }
  }
  
  /**
   * The flag and timer start before the recorder. The recorder setters follow the order
   * MediaRecorder requires: source, format, encoder, output file, then prepare before start.
   */
  private void startRecording() throws IOException, IllegalStateException {
    System.out.println("RECORD StartRecording");
    isRecording = true;
    
    timer = new Timer();
    // The first tick fires at once, showing 00:00. Ticks run on the Timer thread, so they only
    // post a message and leave the view work to the Handler.
    timer.scheduleAtFixedRate(new TimerTask() {	        
      @Override
      public void run() {
        timerHandler.obtainMessage(1).sendToTarget();
      }
    }, 0, 1000);
    
    String root = Environment.getDataDirectory().toString();
    File sampleDir = new File(root + "/data/is.obderen.toknow/files/audio");
    sampleDir.mkdirs();
    String fileName = "audioSave.3gp";
    audioFile = new File(sampleDir, fileName);
    
    recorder = new MediaRecorder();
    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
    recorder.setOutputFile(audioFile.getAbsolutePath());
    
    recorder.prepare();
    recorder.start();
  }
  
  /**
   * Cancels the ticks, resets the count, and finalizes the file. It then registers the file with
   * the media library and encodes it into the audio string.
   */
  private void stopRecording() {
    System.out.println("RECORD StopRecording");
    isRecording = false;
    timer.cancel();
    timerCount = 0;

    
    try {
      recorder.stop();
    } catch (RuntimeException e) {
      // Stopped before any audio came in, or never started: the file holds nothing usable.
      e.printStackTrace();
      audioFile.delete();
    } finally {
      // The recorder is always released and nulled, so the next startRecording builds a fresh one.
      recorder.reset();
      recorder.release();   
      recorder = null;
    }
    
    addRecordingToMediaLibrary();
    saveAudioToQuestion();
  }


  /**
   * Inserts a MediaStore row that points at the recorded file, then broadcasts a scan request with
   * the returned URI. DATE_ADDED is in seconds, so for example 5,500 ms stores 5.
   */
  protected void addRecordingToMediaLibrary() {
    ContentValues values = new ContentValues(4);
    long current = System.currentTimeMillis();
    values.put(MediaStore.Audio.Media.TITLE, "audioString" + audioFile.getName());
    values.put(MediaStore.Audio.Media.DATE_ADDED, (int) (current / 1000));
    values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/3gpp");
    values.put(MediaStore.Audio.Media.DATA, audioFile.getAbsolutePath());
    ContentResolver audioContentResolver = getActivity().getContentResolver();
    Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    Uri newUri = audioContentResolver.insert(base, values);
    getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newUri));
  }
  
  /**
   * Only the audio field changes here. quiz receives the clip at the next saveCurrent, on
   * navigation or in onPause.
   */
  protected void saveAudioToQuestion() {
    byte[] bytes = null;
    try {
    	bytes = FileUtils.readFileToByteArray(audioFile);
    } catch (IOException e) {
        // Nothing was recorded, so the question keeps the audio it had.
        e.printStackTrace();
        dialogAudio.dismiss();
        return;
    }
    
    // The same flag the decode in loadImageAndAudio uses.
    audio = Base64.encodeToString(bytes, Base64.DEFAULT);
    
    dialogAudio.dismiss();
    loadImageAndAudio();
  }
  
  /**
   * Ticks already queued when recording stops do nothing, because of the isRecording check.
   */
  public Handler timerHandler = new Handler() {
    public void handleMessage(Message msg) {
      try {
        if (isRecording)
          updateTime();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };
  
  public Handler playTimerHandler = new Handler() {
    public void handleMessage(Message msg) {
      try {
          updateAudioPlayerTime();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  /**
   * Formats the count before incrementing it; for example, 75 gives "01:15". The limit triggers on
   * the tick where timerCount is 20, that is twenty seconds after the immediate first tick.
   */
  private void updateTime() throws Exception {
    int minutes = timerCount / 60;
    int seconds = timerCount % 60;
    String minString = (minutes < 10 ? "0" + minutes : "" + minutes);
    String secString = (seconds < 10 ? "0" + seconds : "" + seconds);
    
    if (seconds >= 20) {
      reachedTimeLimit = true;
      stopRecording();
    }
    
    timerCount++;
    
    String timeString = minString + ":" + secString;
    
    ((TextView) dialogAudio.findViewById(R.id.audio_tv_record)).setText(timeString);
  }
  
  /**
   * Launched through the activity, so the result reaches the activity with the plain code
   * TAKEN_PHOTO.
   */
  private void takePhoto() {
    imageFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/picture.jpg";
    File imageFile = new File(imageFilePath);
    Uri imageFileUri = Uri.fromFile(imageFile);
    Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    it.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
    this.getActivity().startActivityForResult(it, TAKEN_PHOTO);
  }
  
  private void uploadPhoto() {
    if (Build.VERSION.SDK_INT > 18) {
      Intent getImageFromGalleryIntent = new  Intent(Intent.ACTION_PICK, MediaStore
          .Images.Media.EXTERNAL_CONTENT_URI);
      getImageFromGalleryIntent.setType("image/*");
      getImageFromGalleryIntent.setAction(Intent.ACTION_GET_CONTENT);
      // Unlike the other two launches, this one goes through the fragment, so the request code
      // carries the fragment's index, which CreateActivity's onActivityResult masks off.
      startActivityForResult(getImageFromGalleryIntent, UPLOADED_PHOTO);
    } else {
      Intent getImageFromGalleryIntent = new  Intent(Intent.ACTION_PICK, MediaStore
          .Images.Media.INTERNAL_CONTENT_URI);
      this.getActivity().startActivityForResult(getImageFromGalleryIntent, UPLOADED_PHOTO);
    }
  }
  
  public void onPhotoTaken() {
    // The string is not displayed here. If this runs before onResume, onResume's setQuestion with
    // save true stores it in quiz and reloads it, and that displays it.
    image = ImageProcessing.rotateImage(imageFilePath, getActivity(), 400);
  }
  
  public void onPhotoUploaded(String picturePath) {
    image = ImageProcessing.rotateImage(picturePath, getActivity(), 400);
  }
  
  /**
   * Toggles playback and swaps the play/pause icon. Each start creates a new audioTimer, since
   * cancelled Timers cannot be reused.
   */
  private void playPauseAudio(View v) {
    if (isPlayingAudio) {
      isPlayingAudio = false;
      mediaPlayer.pause();
      audioTimer.cancel();
      ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.play_round));
    } else {
      isPlayingAudio = true;
      mediaPlayer.start();
      
      audioTimer = new Timer();
      audioTimer.scheduleAtFixedRate(new TimerTask() {  
        @Override
        public void run() {
          playTimerHandler.obtainMessage(1).sendToTarget();
        }
      }, 0, 10);
      
      ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.pause));
    }
  }
  
  private void updateAudioPlayerTime() {
    // Milliseconds become whole seconds; for example, 65,400 ms gives 65, shown as "01:05".
    String duration = getTimeString(mediaPlayer.getDuration() / 1000);
    String currentPos = getTimeString(mediaPlayer.getCurrentPosition() / 1000);
    ((TextView) getView().findViewById(R.id.create_questions_audio_time)).setText(
        currentPos + " / " + duration);
    
    //the duration may be 0, which makes the division throw
    try {
      if (!isSeeking) {
        SeekBar mSeekBar = (SeekBar) getView().findViewById(R.id.create_questions_audio_seek);
        mSeekBar.setProgress(mediaPlayer.getCurrentPosition() * 1000 / mediaPlayer.getDuration());
      }
      
      // Once the player stops on its own at the clip's end, this resets the flag and icon and ends
      // the 10 ms ticks.
      if (!mediaPlayer.isPlaying()) {
        isPlayingAudio = false;
        ((ImageView) getView().findViewById(R.id.create_questions_audio_play)).setImageDrawable(getResources()
            .getDrawable(R.drawable.play_round));
        audioTimer.cancel();
      }
    } catch (ArithmeticException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * The parameter shadows the timerCount field. Minutes are not capped, so 6000 gives "100:00".
   */
  private String getTimeString(int timerCount) {
    int minutes = timerCount / 60;
    int seconds = timerCount % 60;
    String minString = (minutes < 10 ? "0" + minutes : "" + minutes);
    String secString = (seconds < 10 ? "0" + seconds : "" + seconds);
    
    return minString + ":" + secString;
  }
  
  
  @Override
  public void onResume() {
    super.onResume();
    // quiz is re-read from the activity on every resume.
    this.quiz = ((CreateActivity) getActivity()).quiz;
    // The first load skips saving because the fields are still blank, and saving would overwrite
    // the current question with empty text.
    if (firstOpen == 1) {
      setQuestion(quiz.getCurrQuestion(), false);
      firstOpen = 0;
    } else {
      setQuestion(quiz.getCurrQuestion(), true);
    }
    // Runs even when setQuestion skipped updateNav for an out-of-range index.
    updateNav();
  }
  
  @Override
  public void onPause() {
    super.onPause();
    // Saving here keeps edits in quiz when the screen goes into the background or is left.
    saveCurrent();
  }
}
