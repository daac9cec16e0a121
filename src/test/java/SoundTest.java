import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

// The packed sound bank in the jar, and the players the game fills from it
public class SoundTest {

    @Test
    public void bankUnpacksToWhatItWasMadeFromAndItsPlayersPlay() throws Exception {
        Phone phone = new Phone();
        // The decoder's state is static: the game's own load of the bank ends first
        Phone.waitFor(() -> (Boolean) phone.call("SoundPlayer", "isLoaded"), 5000);
        DataInputStream bank = (DataInputStream) phone.call("LzmaDecoder", "openResource", "/s");
        byte[] made = Files.readAllBytes(new File("src/test/resources/bank.bin").toPath());
        byte[] unpacked = new byte[made.length];
        bank.readFully(unpacked);
        assertEquals(-1, bank.read());
        assertArrayEquals(made, unpacked);

        // The menu's music: slot 11, filled from /m5 as the bank has none
        Phone.waitFor(() -> (Boolean) phone.call("SoundPlayer", "isPlaying", 11), 5000);
        Object[] players = (Object[]) phone.get("SoundPlayer", "players");
        assertEquals(12, players.length);
        for (Object player : players) {
            assertNotNull(player);
        }

        // A menu choice plays sound 0, a WAV, in its place
        phone.press(-5);
        Phone.waitFor(() -> phone.get("SoundPlayer", "currentPlayer").equals(0), 5000);
        assertFalse((Boolean) phone.call("SoundPlayer", "isPlaying", 11));

        // -100 stands for no sound
        phone.call("SoundPlayer", "play", -100, 1);
        assertEquals(0, phone.get("SoundPlayer", "currentPlayer"));
    }
}
