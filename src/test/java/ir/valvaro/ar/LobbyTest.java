/*
 * Robolectric tests that launch the lobby through Start.launch, type into fields picked by index,
 * click buttons found by their exact label, and then check RanchSession and the text on screen.
 * Because labels and messages are matched as exact strings, any change to that text in the UI must
 * be made here too. close stops the session and any extra host after each test, so the static
 * RanchSession state does not carry over to the next test.
 */
package ir.valvaro.ar;

import static ir.valvaro.ar.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
    private RanchHost other;

    /**
     * Also runs after tests that never started a session.
     */
    @After public void close() {
        if (other != null) other.close();
        RanchSession.stop(RuntimeEnvironment.getApplication());
    }

    /**
     * Clicking this label starts a host session, which the tests using this helper depend on
     * through RanchSession.host.
     */
    private RanchLobbyActivity host() {
        RanchLobbyActivity activity = (RanchLobbyActivity) Start.launch();
        click(activity, "ساخت اتاق");
        return activity;
    }

    @Test public void launcherOpensHome() {
        RanchLobbyActivity activity = (RanchLobbyActivity) Start.launch();
        assertEquals("بازیکن", field(activity, 0).getText().toString());
        assertTrue(button(activity, "ساخت اتاق • من مسترم").isEnabled());
        assertTrue(button(activity, "اتصال به مستر").isEnabled());
    }

    /**
     * Creating a room must set RanchSession.host, show its eight-digit code, list the master as
     * connected, and start RanchService.
     */
    @Test public void createRoom() {
        RanchLobbyActivity activity = host();
        assertNotNull(RanchSession.host);
        assertTrue(text(activity).contains("رمز: " + RanchSession.host.code));
        assertTrue(RanchSession.host.code.matches("[0-9]{8}"));
        assertTrue(text(activity).contains("مستر: بازیکن • متصل"));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RanchService.class.getName(), service.getComponent().getClassName());
    }

    /**
     * On the join screen, field 0 takes the player name, field 1 the host address and field 2 the
     * code.
     */
    private RanchLobbyActivity join(String code) {
        RanchLobbyActivity activity = (RanchLobbyActivity) Start.launch();
        field(activity, 0).setText("سارا");
        field(activity, 1).setText("127.0.0.1");
        field(activity, 2).setText(code);
        click(activity, "اتصال به مستر");
        return activity;
    }

    @Test public void joinRoom() throws Exception {
        // A separate host on a fixed port, joined over loopback. Its slot 1 gets the typed name,
        // and the joining screen shows the id as 2 for slot 1.
        other = new RanchHost("مستر", 38961);
        RanchLobbyActivity activity = join(other.code);
        await(() -> other.current.slots[1] != null && other.current.slots[1].connected);
        assertEquals("سارا", other.current.slots[1].name);
        await(() -> RanchSession.client.current != null && RanchSession.client.current.slots[1] != null);
        // idle lets posted UI updates run before the screen text is read.
        idle(300);
        assertTrue(text(activity).contains("بازیکن: سارا • متصل"));
        assertTrue(text(activity).contains("مستر: مستر • متصل"));
        assertTrue(text(activity).contains("شناسهٔ شما: 2"));
    }

    /**
     * A four-digit code is refused on the phone itself with no client created. A wrong eight-digit
     * code reaches the host, which refuses it and leaves slot 1 empty.
     */
    @Test public void joinRefusals() throws Exception {
        RanchLobbyActivity activity = join("1234");
        assertEquals("رمز باید ۸ رقم باشد", message());
        assertNull(RanchSession.client);
        // The first activity is finished before another one is launched for the second attempt.
        other = new RanchHost("مستر", 38961, "11112222");
        activity.finish();
        activity = join("11113333");
        await(() -> RanchSession.client.status.startsWith("رمز نادرست"));
        idle(300);
        assertTrue(text(activity).contains("رمز نادرست است"));
        assertNull(other.current.slots[1]);
    }

    /**
     * On the host screen, field 0 is units and field 5 is the animal maximum; the click submits
     * them.
     */
    private void setField(RanchLobbyActivity activity, String units, String animalsMax) {
        field(activity, 0).setText(units);
        field(activity, 5).setText(animalsMax);
        click(activity, "بستن ورود");
    }

    /**
     * Empty units and 13 are refused with a message. The Persian digit for 3 is accepted: the
     * match moves to SETUP with 3 living units for team 0, and a bot appears as team 2.
     */
    @Test public void buildField() {
        RanchLobbyActivity activity = host();
        setField(activity, "", "14");
        assertFalse(message().isEmpty());
        setField(activity, "13", "14");
        assertTrue(message().startsWith("کابوی ۲–۱۲"));
        setField(activity, "۳", "9");
        assertEquals(RanchSnapshot.SETUP, RanchSession.host.current.phase);
        assertEquals(3, RanchSession.host.current.world.living(0));
        idle(300);
        assertTrue(text(activity).contains("دوربین را باز کن"));
        assertTrue(text(activity).contains("رایانه 2 • رایانه"));
        assertTrue(text(activity).contains(" بشکه • حدود "));
        assertTrue(button(activity, "باز کردن دوربین").isEnabled());
    }

    /**
     * The surface callbacks are called by hand with null arguments, since no GL thread drives the
     * view here. Progress 25 must give size 3, and confirming stores it in preferences and in the
     * next match's config.scale.
     */
    @Test public void sizeDialog() throws Exception {
        RanchLobbyActivity activity = host();
        click(activity, "اندازه با پیش‌نمایش");
        RanchScaleView preview = all(dialog().getWindow().getDecorView(), RanchScaleView.class).get(0);
        preview.onSurfaceCreated(null, null);
        preview.onSurfaceChanged(null, 400, 230);
        preview.onDrawFrame(null);
        assertNotNull(hidden(preview, "gl"));
        all(dialog().getWindow().getDecorView(), android.widget.SeekBar.class).get(0).setProgress(25);
        assertEquals(3f, preview.size, 1e-6);
        confirm();
        assertEquals(3f, activity.getPreferences(0).getFloat("worldScale", 0), 1e-6);
        assertTrue(button(activity, "اندازه با پیش‌نمایش کابویی • 3.0 برابر").isShown());
        setField(activity, "2", "7");
        assertEquals(3f, RanchSession.host.current.config.scale, 1e-6);
    }

    /**
     * Leaving during setup only shows a message and keeps the host. After the match starts and
     * finishes, a new match returns to LOBBY, and a back press then ends the session.
     */
    @Test public void leaveRoom() throws Exception {
        RanchLobbyActivity activity = host();
        RanchHost host = RanchSession.host;
        setField(activity, "2", "7");
        click(activity, "خروج از اتاق");
        assertTrue(message().startsWith("مستر تا پایان مسابقه باید بماند"));
        assertSame(host, RanchSession.host);
        Matches.start(host);
        Matches.finish(host);
        idle(300);
        click(activity, "مسابقهٔ تازه");
        assertEquals(RanchSnapshot.LOBBY, host.current.phase);
        idle(300);
        assertTrue(button(activity, "بستن ورود").isShown());
        activity.onBackPressed();
        assertNull(RanchSession.host);
        assertTrue(button(activity, "ساخت اتاق").isShown());
    }
}
