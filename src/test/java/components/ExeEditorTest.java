/*
 * Checks that loading exe.prg into ExeEditor and saving it again writes back the very same text.
 */
package components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import polygon.TestSupport;

class ExeEditorTest {

    @Test
    void everyVariantComesBackFromExePrg() throws Exception {
        // Four variants, each a row count followed by its rows; the second holds one empty row and
        // the third none.
        String prg = "2\n0;5;7;3;T;1;2;0\n12;0;0;4;T;0;0;0\n1\n\n0\n1\n30;0;9;5;K;1;0;3\n";
        Path file = Path.of("exe", "exe.prg");
        TestSupport.fx(() -> {
            Files.writeString(file, prg);
            ExeEditor editor = new ExeEditor();
            editor.loadExe();
            // Deleted first, so the file that is compared can only come from saveExe.
            Files.delete(file);
            editor.saveExe();
            return null;
        });
        assertEquals(prg, Files.readString(file));
    }
}
