package st.eterniumstudios.eterniumcore.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import st.eterniumstudios.eterniumcore.Main;

public class YAMLUpdater {

    private final Main plugin;
    private static final Pattern COMMENT_PATTERN = Pattern.compile("^\\s*#.*$");
    /**
     * Group 1 is leading whitespace, group 2 the key up to the first ':' or '#', group 3 the rest
     * of the line. For example, "  max-players: 20" gives indent "  ", key "max-players" and value
     * "20".
     */
    private static final Pattern KEY_PATTERN = Pattern.compile("^(\\s*)([^:#]+):\\s*(.*)$");

    public YAMLUpdater(Main plugin) {
        this.plugin = plugin;
    }

    public void updateYAMLs() {
        File dataFolder = plugin.getDataFolder();
        for (String resource : getResourceFiles()) {
            // Sources are excluded here and in getResourceFiles; only .yml files other than
            // plugin.yml are synced.
            if (resource.endsWith(".yml") && !resource.equals("plugin.yml")) {
                File externalFile = new File(dataFolder, resource);
                try (InputStream internalStream = plugin.getResource(resource)) {
                    // A jar entry that getResource cannot open is skipped rather than treated as
                    // an error.
                    if (internalStream == null) continue;

                    if (!externalFile.exists()) {
                        // The first run copies the bundled file unchanged. Later runs merge into
                        // the existing copy.
                        plugin.saveResource(resource, false);
                    } else {
                        updateYAMLFile(internalStream, externalFile);
                    }
                } catch (IOException e) {
                    plugin.getLogger().severe("Error procesando " + resource + ": " + e.getMessage());
                }
            }
        }
    }


    private void updateYAMLFile(InputStream internalStream, File externalFile) throws IOException {
        List<String> internalLines = readLinesFromInputStream(internalStream);
        List<String> externalLines = Files.readAllLines(externalFile.toPath());

        List<String> resultLines = processYAMLUpdate(internalLines, externalLines);
        // Overwrites the user's file in place with the merged lines.
        Files.write(externalFile.toPath(), resultLines);
    }

    private List<String> readLinesFromInputStream(InputStream inputStream) throws IOException {
        List<String> lines = new ArrayList<>();
        // Decodes as UTF-8, as Files.readAllLines reads the external file.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Merge is line-based, not a real YAML tree: keys are matched by their path of parent keys (see
     * keyPath), and lines without a key (list items) go with the key above them. Output follows the
     * bundled file's order, keeping the user's line wherever the key already exists.
     */
    private List<String> processYAMLUpdate(List<String> internalLines, List<String> externalLines) {
        Map<String, YAMLNode> internalNodes = buildYAMLTree(internalLines);
        Map<String, YAMLNode> externalNodes = buildYAMLTree(externalLines);

        List<String> result = new ArrayList<>();
        Set<String> processedKeys = new HashSet<>();

        // Añadir nodos de internalLines en el orden correcto
        String currentKey = null;
        for (int i = 0; i < internalLines.size(); i++) {
            String line = internalLines.get(i);
            String trimmedLine = line.trim();

            // Si es una línea vacía o un comentario, añadir directamente
            if (trimmedLine.isEmpty() || trimmedLine.startsWith("#")) {
                result.add(line); // Respetar la línea original del archivo interno
                continue;
            }

            // Si es una clave, procesarla
            String internalKey = keyPath(internalLines, i);
            if (internalKey != null) {
                currentKey = internalKey;
                processedKeys.add(internalKey);

                if (externalNodes.containsKey(internalKey)) {
                    // Si la clave existe en externalNodes, usar la línea original del archivo externo
                    YAMLNode externalNode = externalNodes.get(internalKey);
                    // The key's line and its list items come from the user's file; its comments come
                    // from the bundled file's lines.
                    result.add(externalLines.get(externalNode.lineNumber));
                    for (int j = externalNode.lineNumber + 1;
                            j < externalLines.size() && extractKey(externalLines.get(j).trim()) == null; j++) {
                        String item = externalLines.get(j);
                        if (!item.trim().isEmpty() && !COMMENT_PATTERN.matcher(item).matches()) result.add(item);
                    }
                } else {
                    // Si la clave no existe, agregar la clave interna con comentarios y formato
                    // (the main loop has already added its comment lines).
                    YAMLNode internalNode = internalNodes.get(internalKey);
                    result.add(internalNode.indent + internalNode.key + ":" +
                            (internalNode.value.isEmpty() ? "" : " " + internalNode.value));
                }
            } else if (!externalNodes.containsKey(currentKey)) {
                // A bundled list item is added only under a key that the user's file lacks.
                result.add(line);
            }
        }

        // Añadir nodos exclusivos de externalLines en el orden correcto
        String ownerKey = null;
        for (int i = 0; i < externalLines.size(); i++) {
            String line = externalLines.get(i);
            String externalKey = keyPath(externalLines, i);
            // Comments and blank lines come from the bundled pass alone; the user's own keys and
            // the list items under them are appended here.
            if (line.trim().isEmpty() || COMMENT_PATTERN.matcher(line).matches()) continue;
            if (externalKey != null) ownerKey = externalKey;
            if (!processedKeys.contains(ownerKey)) {
                result.add(line); // Respetar la línea original del archivo externo
            }
        }

        return result;
    }


    private static class YAMLNode {
        String key;
        String value;
        String indent;
        List<String> comments;
        int lineNumber;

        YAMLNode(String key, String value, String indent, List<String> comments, int lineNumber) {
            this.key = key;
            this.value = value;
            this.indent = indent;
            this.comments = comments;
            this.lineNumber = lineNumber;
        }
    }

    private Map<String, YAMLNode> buildYAMLTree(List<String> lines) {
        Map<String, YAMLNode> nodes = new LinkedHashMap<>();
        List<String> currentComments = new ArrayList<>();

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);

            // Si la línea está vacía, la agregamos a los comentarios
            if (line.trim().isEmpty()) {
                currentComments.add(line);
                continue;
            }

            if (COMMENT_PATTERN.matcher(line).matches()) {
                currentComments.add(line);
                continue;
            }

            Matcher matcher = KEY_PATTERN.matcher(line);
            if (matcher.matches()) {
                String indent = matcher.group(1);
                String key = matcher.group(2).trim();
                String value = matcher.group(3);

                // A later key with the same path replaces the earlier one, so lineNumber
                // points at its last occurrence. The pending comments and blank lines are copied
                // so that clear() below does not empty the node's list.
                nodes.put(keyPath(lines, i), new YAMLNode(key, value, indent, new ArrayList<>(currentComments), i));
                currentComments.clear();
            }
        }
        return nodes;
    }


    private String extractKey(String line) {
        Matcher matcher = KEY_PATTERN.matcher(line);
        if (matcher.matches()) {
            return matcher.group(2).trim();
        }
        return null;
    }

    /**
     * Returns the key of the line at index preceded by the keys of its parent sections, joined by
     * '.', or null if the line holds no key. For example, "  host:" under "database:" gives
     * "database.host".
     */
    private String keyPath(List<String> lines, int index) {
        Matcher matcher = KEY_PATTERN.matcher(lines.get(index));
        if (!matcher.matches()) return null;
        String path = matcher.group(2).trim();
        int indentLevel = matcher.group(1).length();
        for (int i = index - 1; i >= 0 && indentLevel > 0; i--) {
            Matcher parent = KEY_PATTERN.matcher(lines.get(i));
            if (parent.matches() && parent.group(1).length() < indentLevel) {
                path = parent.group(2).trim() + "." + path;
                indentLevel = parent.group(1).length();
            }
        }
        return path;
    }

    private List<String> getResourceFiles() {
        List<String> resources = new ArrayList<>();
        try {
            // Lists entries of the jar the plugin was loaded from. If the code source is not a jar
            // file, the exception is logged and an empty list is returned.
            File jarFile = new File(plugin.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
            try (JarFile jar = new JarFile(jarFile)) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    String name = entries.nextElement().getName();
                    if (name.endsWith(".yml") && !name.equals("plugin.yml")) {
                        resources.add(name);
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Error al listar recursos: " + e.getMessage());
        }
        return resources;
    }
}
