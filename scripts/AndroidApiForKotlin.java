import java.io.*;
import java.util.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * Build tool: copies the android/ classes of android-all with the framework's nullability
 * annotations renamed to the androidx "Recently" forms, as the SDK's android.jar carries them.
 * Kotlin then reads the framework's types as the SDK gives them (platform types with warnings)
 * instead of strictly nullable ones. Usage: java -cp asm:asm-commons AndroidApiForKotlin.java IN OUT
 */
public class AndroidApiForKotlin {
    /**
     * Both framework annotations map to the androidx "Recently" forms; every other name is left as
     * it is.
     */
    public static void main(String[] args) throws IOException {
        Map<String, String> names = new HashMap<>();
        names.put("android/annotation/Nullable", "androidx/annotation/RecentlyNullable");
        names.put("android/annotation/NonNull", "androidx/annotation/RecentlyNonNull");
        // SimpleRemapper renames every reference to these internal names, annotation descriptors
        // included.
        Remapper remapper = new SimpleRemapper(names);
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(args[0])));
             ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(args[1])))) {
            // Only android/ class files are copied. Resources, META-INF and other packages are
            // dropped from the output.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                String name = entry.getName();
                if (!name.startsWith("android/") || !name.endsWith(".class")) continue;
                // readAllBytes stops at the end of the current entry, so this reads exactly one
                // class file.
                ClassReader reader = new ClassReader(in.readAllBytes());
                // Frames and max sizes are not recomputed. Renaming types changes no stack shapes,
                // so the existing ones stay valid.
                ClassWriter writer = new ClassWriter(0);
                reader.accept(new ClassRemapper(writer, remapper), 0);
                // The new entry carries only the name, so the output stream works out its sizes
                // and CRC.
                out.putNextEntry(new ZipEntry(name));
                out.write(writer.toByteArray());
                out.closeEntry();
            }
        }
    }
}
