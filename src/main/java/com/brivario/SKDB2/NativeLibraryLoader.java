package com.brivario.SKDB2;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Native library loader for extracting and loading .so files from JAR
 */
public class NativeLibraryLoader {
    private static final Logger logger = Logger.getLogger(NativeLibraryLoader.class.getName());
    
    // Shared temp directory for all libraries to ensure they can find each other
    private static Path sharedTempDir = null;
    
    /**
     * Detect device ABI using reflection (Android)
     * @param supportedAbis Array of supported ABIs to check against
     * @return Detected ABI or default fallback
     */
    private static String detectDeviceAbi(String[] supportedAbis) {
        // Returns the first device ABI that is also in supportedAbis, checked in the device's own
        // preference order. Off Android the Build class lookup throws, so a plain JVM also ends up
        // with arm64-v8a.
        try {
            Class<?> buildClass = Class.forName("android.os.Build");
            String[] abis;
            
            // Check if Android API 21+ (Lollipop)
            Class<?> versionClass = Class.forName("android.os.Build$VERSION");
            int sdkInt = versionClass.getField("SDK_INT").getInt(null);
            if (sdkInt >= 21) {
                // Modern Android: use SUPPORTED_ABIS
                abis = (String[]) buildClass.getField("SUPPORTED_ABIS").get(null);
            } else {
                // Older Android: use CPU_ABI and CPU_ABI2
                String cpuAbi = (String) buildClass.getField("CPU_ABI").get(null);
                String cpuAbi2 = (String) buildClass.getField("CPU_ABI2").get(null);
                abis = new String[]{cpuAbi, cpuAbi2};
            }
            
            // Find first matching ABI from supported list
            for (String deviceAbi : abis) {
                // Skips null entries, such as an unset CPU_ABI2.
                if (deviceAbi != null) {
                    // The device order decides, so a device listing arm64-v8a before armeabi-v7a
                    // gets arm64-v8a. A device with neither, such as one that is x86 only, falls
                    // through to arm64-v8a with no warning.
                    for (String supported : supportedAbis) {
                        if (deviceAbi.equals(supported)) {
                            return supported;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to detect device ABI using reflection, falling back to arm64-v8a", e);
        }
        
        // Fallback: default to arm64-v8a
        return "arm64-v8a";
    }
    
    /**
     * Load native libraries directly from JAR (首次使用时解压并加载)
     * @param libraryName Library name without "lib" prefix and ".so" suffix
     * @throws Exception if library cannot be loaded
     */
    public static void loadLibraryFromJar(String libraryName) throws Exception {
        // Detect device ABI using reflection (for Android) or default to arm64-v8a
        String[] supportedAbis = {"arm64-v8a", "armeabi-v7a"};
        String detectedAbi = detectDeviceAbi(supportedAbis);
        
        if (detectedAbi == null) {
            throw new UnsatisfiedLinkError("No compatible ABI found for device");
        }
        
        // Create or reuse shared temp directory for all libraries
        synchronized (NativeLibraryLoader.class) {
            // The lock covers both the check and the create, so concurrent first calls make one
            // directory and register one shutdown hook. Every library is extracted to that same
            // directory, so a dependency extracted earlier sits next to the library that needs it.
            if (sharedTempDir == null) {
                sharedTempDir = Files.createTempDirectory("SKDB2_");
                // Cleanup on shutdown
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    // Runs only when the JVM shuts down, and failures are logged, not thrown.
                    try {
                        if (sharedTempDir != null) {
                            deleteDirectory(sharedTempDir.toFile());
                        }
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "Failed to cleanup shared temp directory", e);
                    }
                }));
                logger.info("Created shared temp directory: " + sharedTempDir);
            }
        }
        
        // Load dependent libraries first（平台匹配自动加载）
        // Note: These dependencies may be statically linked in the .so file,
        // so missing them is not critical if the main library loads successfully
        try {
            // Load libc++_shared.so
            loadLibraryFromJarPath("/lib/" + detectedAbi + "/libc++_shared.so", sharedTempDir);
            logger.info("Successfully loaded libc++_shared.so from JAR");
        } catch (FileNotFoundException e) {
            // Try to load from system as fallback
            try {
                // Reached only when no JAR resource path matched. The system copy is tried next,
                // and if that is absent too, the main library is expected to carry the runtime
                // itself.
                System.loadLibrary("c++_shared");
                logger.info("Successfully loaded libc++_shared.so from system");
            } catch (UnsatisfiedLinkError ex) {
                logger.fine("libc++_shared.so not found, assuming statically linked");
            }
        } catch (Exception e) {
            // Other Exceptions, such as a failed extraction, are logged, and the main library is
            // still loaded.
            logger.log(Level.WARNING, "Failed to load libc++_shared.so, continuing anyway", e);
        }
        
        // Then load main library
        loadLibraryFromJarPath("/lib/" + detectedAbi + "/lib" + libraryName + ".so", sharedTempDir);
    }
    
    /**
     * Load native library from JAR path with specific temp directory
     * @param resourcePath Resource path in JAR
     * @param tempDir Temporary directory to extract the library to
     * @throws Exception if library cannot be loaded
     */
    private static void loadLibraryFromJarPath(String resourcePath, Path tempDir) throws Exception {
        // Extract library to shared temp directory
        Path libraryFile = tempDir.resolve(java.nio.file.Paths.get(resourcePath).getFileName().toString());
        
        // Try multiple resource paths
        // 统一资源查找逻辑（尊重类加载器和打包路径差异）
        String[] possiblePaths = {
            resourcePath,  // Original path
            resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath,  // Try without leading slash
            "/" + (resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath),  // Ensure leading slash
        };
        
        InputStream is = null;
        String foundPath = null;
        
        // Class.getResourceAsStream resolves a leading slash from the classpath root and a path
        // without one relative to this class's package. So these entries differ only in that
        // respect, and with a leading slash the first and third are the same.
        for (String path : possiblePaths) {
            is = NativeLibraryLoader.class.getResourceAsStream(path);
            if (is != null) {
                foundPath = path;
                logger.info("Found library at resource path: " + path);
                break;
            }
            logger.fine("Resource path not found: " + path);
        }
        
        // If still not found, try with package-relative path
        if (is == null) {
            // The same relative path under this class's package, spelled out as an absolute path.
            String packagePath = "/com/shuke/SKDB2/" + (resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath);
            is = NativeLibraryLoader.class.getResourceAsStream(packagePath);
            if (is != null) {
                foundPath = packagePath;
                logger.info("Found library at package-relative path: " + packagePath);
            } else {
                logger.fine("Package-relative path not found: " + packagePath);
            }
        }
        
        if (is == null) {
            logger.warning("Attempted resource paths: " + Arrays.toString(possiblePaths) + 
                          ", package-relative: /com/brivario/SKDB2/" + 
                          (resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath));
        }
        
        if (is == null) {
            // The caller in loadLibraryFromJar catches this exact type to try the system copy of
            // libc++_shared. Throwing another type would skip that fallback.
            throw new java.io.FileNotFoundException("Native library not found in JAR. Tried paths: " + 
                Arrays.toString(possiblePaths) + ", " + 
                (resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath));
        }
        
        // Try-with-resources closes the stream on every path, including when an existing file is
        // reused and the stream is never read.
        try (InputStream libStream = is) {
            // Only extract if not already extracted
            if (!Files.exists(libraryFile)) {
                Files.copy(libStream, libraryFile, StandardCopyOption.REPLACE_EXISTING);
                libraryFile.toFile().setExecutable(true);
                logger.info("Extracted native library to: " + libraryFile + " (from: " + foundPath + ")");
            } else {
                logger.fine("Library already extracted: " + libraryFile);
            }
            
            // Load the library（动态加载）
            System.load(libraryFile.toAbsolutePath().toString());
            logger.info("Successfully loaded native library from: " + foundPath);
        } catch (Exception e) {
            // Logged here and rethrown unchanged, so the caller sees the original exception type.
            logger.log(Level.SEVERE, "Failed to load library from JAR: " + foundPath, e);
            throw e;
        }
    }
    
    /**
     * Delete directory recursively
     */
    private static void deleteDirectory(java.io.File dir) {
        // Works depth first, deleting children before their directory, since File.delete removes
        // only empty directories. Delete results are ignored, and listFiles returns null on an I/O
        // error, so anything that fails to delete stays behind.
        if (dir.exists()) {
            java.io.File[] files = dir.listFiles();
            if (files != null) {
                for (java.io.File file : files) {
                    if (file.isDirectory()) {
                        deleteDirectory(file);
                    } else {
                        file.delete();
                    }
                }
            }
            dir.delete();
        }
    }
}
