/*
 * Tests the CarWashMembershipWashCode screen on top of the wash-code base. The screen takes its
 * program parameters, asks getcarwashcode for a code, shows and stores the code, and paints a
 * blurred copy of the background image. The first test writes a real PNG into a temporary folder
 * so Picasso can load it from a file URI. It then checks that the blurred background keeps the
 * source size, and that finishing the wash clears the stored values and returns to
 * CarWashMembershipCheckIn. The second shows that the code still appears when the content gives no
 * images.
 */
package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;

import javax.imageio.ImageIO;

import backend.BackendServer;

public class MembershipCodeTest extends WashCodeTestCase {

    /**
     * TemporaryFolder deletes the files it creates once each test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The parameters that the membership check-in screen passes for the chosen program. */
    private HashMap<String, String> membershipWash() {
        // The service and program ids set here must reach getcarwashcode as serviceid and
        // programid.
        HashMap<String, String> params = new HashMap<>();
        params.put(KEY + "KEY_SELECTED_SERVICE_ID", "S-1");
        params.put(KEY + "KEY_SELECTED_PROGRAM_ID", "P-4");
        params.put(KEY + "KEY_SELECTED_PROGRAM_NAME", "Member Wash");
        return params;
    }

    @Test
    public void showsCodeOverBlurredBackgroundAndFinishedYesClearsIt() throws Exception {
        // The background image, a plain 64 x 48 picture.
        File background = folder.newFile("background.png");
        BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_ARGB);
        ImageIO.write(picture, "png", background);
        // toURI gives a file URI, so the image loads from disk with no network.
        start("{\"app\":{\"languageCode\":\"en\"},\"styles\":{\"viewBackgroundImageUrl\":\"" + background.toURI() + "\"},"
                + "\"carwashmembership\":{\"carWashLogoImageUrl\":\"https://www.appvendor.example/member-logo.png\"}}");
        BackendServer.answer("getcarwashcode", "{\"error\":false,\"washCode\":\"55120\",\"barcodeValue\":\"M55120\"}");

        showCode("CarWashMembershipWashCode", membershipWash(), R.id.text_car_wash_membership_wash_code, "55120");

        BackendServer.Request request = BackendServer.last("getcarwashcode");
        assertEquals("P-4", request.param("programid"));
        assertEquals("S-1", request.param("serviceid"));
        assertEquals("Member Wash", text(R.id.text_car_wash_membership_program_name));
        assertEquals("55120", stored("KEY_WASH_CODE"));

        // Picasso loads the picture; the blur works on a quarter-size copy and scales it back.
        // Picasso's dispatcher hands its results on after a short delay, on the looper clock.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // The wait ends once the container background is a bitmap, which marks the blur as
            // applied.
            return view(R.id.fragment_car_wash_membership_wash_code_container).getBackground() instanceof BitmapDrawable;
        });
        Drawable blurred = view(R.id.fragment_car_wash_membership_wash_code_container).getBackground();
        // The width and height match the 64 by 48 picture written above.
        assertEquals(64, ((BitmapDrawable) blurred).getBitmap().getWidth());
        assertEquals(48, ((BitmapDrawable) blurred).getBitmap().getHeight());

        view(R.id.button_car_wash_membership_finished).performClick();
        // Confirming the dialog clears the stored code and program id and shows the check-in
        // screen again.
        press(alert("Finished Your Wash?"), AlertDialog.BUTTON_POSITIVE);

        assertEquals("", stored("KEY_WASH_CODE"));
        assertEquals("", stored("KEY_SELECTED_PROGRAM_ID"));
        assertTrue(displayed("CarWashMembershipCheckIn"));
    }

    /** Content without a background image or a logo still gets the wash code shown. */
    @Test
    public void showsCodeWithoutBackgroundImageAndLogo() throws Exception {
        start("{\"app\":{\"languageCode\":\"en\"},\"styles\":{},\"carwashmembership\":{}}");
        BackendServer.answer("getcarwashcode", "{\"error\":false,\"washCode\":\"55120\",\"barcodeValue\":\"M55120\"}");

        showCode("CarWashMembershipWashCode", membershipWash(), R.id.text_car_wash_membership_wash_code, "55120");
    }
}
