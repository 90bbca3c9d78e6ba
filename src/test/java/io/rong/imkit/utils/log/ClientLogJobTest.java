/*
 * Logs in, waits for the IM connection, has the chat API send an UploadTeamsLog command, and waits
 * for the client to upload its logs. The first recorded upload must start with the id that
 * sendLogCommand returned, followed by the command name and a Teams-HttpRequest- file prefix, and
 * it must end in .zip.
 */
package io.rong.imkit.utils.log;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import standin.appserver.ChatApi;
import standin.im.ImServer;

/** On the server's command the logged-in client packs its logs and uploads them to the server. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class ClientLogJobTest {

    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        AppDriver.startServers();
        driver.app();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void theLogsAreUploadedOnTheServersCommand() {
        driver.loginToMain("13800000001");
        // The command is sent only after the IM server shows MDEP0001 connected.
        driver.waitFor("the IM connection", () -> "MDEP0001".equals(ImServer.connectedUserId()));
        String command = ChatApi.sendLogCommand("UploadTeamsLog", "api");
        driver.waitFor("the upload", () -> !ChatApi.clientLogs().isEmpty());
        List<String> logs = ChatApi.clientLogs();
        // The whole log list is used as the failure message, so a mismatch shows every recorded
        // upload.
        assertTrue(logs.toString(), logs.get(0).startsWith(command + " UploadTeamsLog Teams-HttpRequest-"));
        assertTrue(logs.get(0).endsWith(".zip"));
    }
}
