// Stand-in de l'hôte : remplace net.minecraft.client.Options de Minecraft 1.21.1 (voir README).
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

/** Options du client, lues et écrites dans {@code options.txt} (clé:valeur) du dossier de jeu. */
public class Options {

    private final File optionsFile;
    private final OptionInstance<Boolean> bobView = OptionInstance.bool("bobView", true);
    private final OptionInstance<Integer> renderDistance = OptionInstance.intRange("renderDistance", 12, 2, 32);
    /** Distance imposée par le serveur (0 = aucune). */
    private int serverRenderDistance;
    public boolean hideGui;

    /**
     * Only the game directory is taken here, and only bobView and renderDistance are read from and
     * written to options.txt, whereas Minecraft's Options also takes the client instance and
     * handles every client setting.
     */
    public Options(File gameDirectory) {
        this.optionsFile = new File(gameDirectory, "options.txt");
        load();
    }

    public OptionInstance<Boolean> bobView() {
        return bobView;
    }

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public void setServerRenderDistance(int chunks) {
        this.serverRenderDistance = chunks;
    }

    public int getEffectiveRenderDistance() {
        int rd = renderDistance.get();
        return serverRenderDistance > 0 ? Math.min(rd, serverRenderDistance) : rd;
    }

    private List<OptionInstance<?>> all() {
        return List.of(bobView, renderDistance);
    }

    public void load() {
        if (!optionsFile.isFile()) return;
        Properties p = new Properties();
        try {
            for (String line : Files.readAllLines(optionsFile.toPath(), StandardCharsets.UTF_8)) {
                int i = line.indexOf(':');
                if (i > 0) p.setProperty(line.substring(0, i), line.substring(i + 1));
            }
        } catch (IOException e) {
            return;
        }
        String b = p.getProperty("bobView");
        if (b != null) bobView.set(Boolean.parseBoolean(b.trim()));
        String rd = p.getProperty("renderDistance");
        if (rd != null) {
            try { renderDistance.set(Integer.parseInt(rd.trim())); } catch (NumberFormatException ignored) {}
        }
    }

    public void save() {
        StringBuilder sb = new StringBuilder();
        for (OptionInstance<?> o : all()) sb.append(o.key()).append(':').append(o.get()).append('\n');
        try {
            File dir = optionsFile.getAbsoluteFile().getParentFile();
            if (dir != null) Files.createDirectories(dir.toPath());
            try (Writer w = Files.newBufferedWriter(optionsFile.toPath(), StandardCharsets.UTF_8)) {
                w.write(sb.toString());
            }
        } catch (IOException e) {
            System.err.println("Options : écriture impossible de " + optionsFile + " : " + e);
        }
    }
}
