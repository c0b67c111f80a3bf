package com.ralnovel.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.widget.RadioButton;
import android.widget.TextView;
import com.ralnovel.launcher.Journeys;
import com.ralnovel.launcher.MessagingTest;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import standin.MessagingService;

/**
 * The voice message as typed text (its text-to-speech preview), as a recording stored on the messaging service,
 * and as a recording made with the microphone; the voice list's error when the service refuses the account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class VoiceMessageTest extends MessagingTest {
    @Before
    public void setUp() throws Exception {
        // the device has a microphone
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
    }

    /** Recipients: the staff; then the preview. */
    private void toStaffPreview() {
        host.click("btnSkiptoRecipients");
        host.click("gsStaffCheck");
        host.click("btnNext");
        host.click("btnNext");
    }

    private void backToMessage() {
        for (int i = 0; i < 3; i++) host.click("btnBack");
    }

    @Test
    public void typedStoredAndRecordedVoiceMessages() throws Exception {
        Journeys.firstRunWithAllRelations(host, server);
        Journeys.openNotifications(host);
        host.click("voicetypeCheck");
        host.type("enterText", "Buses run late this morning.");
        toStaffPreview();
        host.click("Play TTS");
        assertEquals("Buses run late this morning.",
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        backToMessage();
        host.click("radioSelectVoice");
        host.click("voicebtn");
        host.click("V102");                // Early dismissal.wav, from Documents.aspx
        assertEquals("V102", ((TextView) host.view("selectVoiceFileText")).getText().toString());
        toStaffPreview();
        host.click("btnSendMsg");
        host.answer("positive");
        host.answer("positive");

        backToMessage();
        host.click("voicetypeCheck");
        host.click("radioRecordVoice");
        host.tapWhileRunning("recordButton");
        String path = shadowOf(MessageFragment.mediaRecorder).getOutputPath();
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(MessageFragment.mediaRecorder).getAudioSource());
        byte[] sound = {'R', 'I', 'F', 'F', 36, 0, 0, 0, 'W', 'A', 'V', 'E'};
        Files.write(Paths.get(path), sound);               // what the device's recorder writes
        host.click("stopButton");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        host.click("playButton");
        host.click("stopButton");
        toStaffPreview();
        host.click("btnSendMsg");
        host.answer("positive");

        List<MessagingService.Order> orders = messaging.orders();
        assertEquals(2, orders.size());
        assertEquals("V102", orders.get(0).documentId);
        assertEquals("", orders.get(1).documentId);
        assertArrayEquals(sound, orders.get(1).document);
        assertEquals(10, orders.get(1).recipients.size());  // the 5 staff's mobile and home phones

        host.answer("positive");
        backToMessage();
        messaging.setPassword("lincoln_api", "reset-by-the-district");
        host.click("voicetypeCheck");
        host.click("radioSelectVoice");                     // chosen over the recording
        assertTrue(((RadioButton) host.view("radioSelectVoice")).isChecked());
        host.click("voicebtn");
        assertTrue(host.dialogMessage().startsWith("Error while getting recording list."));
    }
}
