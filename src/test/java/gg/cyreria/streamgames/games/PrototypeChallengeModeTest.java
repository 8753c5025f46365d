package gg.cyreria.streamgames.games;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

class PrototypeChallengeModeTest {

    /**
     * Builds the class for each id GameManager registers it under, as GameManager's factories do.
     * The first one loads the class and its static forge recipe tables.
     */
    @Test
    void buildsEveryModeGameManagerRegisters() {
        for (String id : List.of("tilechaos", "lavarise", "platformparadox", "dynamicmaze", "minefieldmercy",
                "zombieonslaught", "forgerace", "reactorrush", "portalshuffle", "hotpotato", "timetwister",
                "gravityflip", "bouncyarena", "tntspleef")) {
            assertEquals(id, new PrototypeChallengeMode(null, id).getId());
        }
    }
}
