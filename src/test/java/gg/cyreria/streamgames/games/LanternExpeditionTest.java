package gg.cyreria.streamgames.games;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanternExpeditionTest {

    @Test
    void expeditionSurvivesSaveAndLoad(@TempDir Path dir) {
        File file = dir.resolve("lantern-expedition.yml").toFile();
        Logger logger = Logger.getLogger("lantern-test");
        LanternExpedition saved = LanternExpedition.load(file, logger);
        saved.refuge = 4;
        saved.bankedDistance = 150;
        saved.outings = 2;
        saved.save(file, logger);

        LanternExpedition loaded = LanternExpedition.load(file, logger);

        assertEquals(saved.id, loaded.id);
        assertEquals(saved.name, loaded.name);
        assertEquals(4, loaded.refuge);
        assertEquals(150, loaded.bankedDistance);
        assertEquals(2, loaded.outings);
    }
}
