package com.garnotec.android.sdk.io;

import com.garnotec.android.sdk.log.ServiceLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class IOUtils {

    public static final String DEFAULT_ENCODING = "UTF-8";
    private static final int MAX_OFF_LEN = 4;

    /**
     * One row per encoding: the charset name, then the expected leading byte values as ints in
     * 0..255, the same range InputStream.read returns. The longest mark is 4 bytes, which is
     * MAX_OFF_LEN.
     */
    private static final Object[] BOMS = new Object[] {
                // | UTF-8      | EF   | BB   | BF   |
                new Object[] { "UTF-8", 0xef, 0xbb, 0xbf },
                // | UTF-16, big-endian | FE   | FF   |
                new Object[] { "UTF-16BE", 0xfe, 0xff },
                // | UTF-16, little-endian | FF   | FE   |
                new Object[] { "UTF-16LE", 0xff, 0xfe },
                // | UTF-32, big-endian | 00   | 00   | FE   | FF   |
                new Object[] { "UTF-32BE", 0, 0, 0xfe, 0xff },
                // | UTF-32, little-endian | FF   | FE   | 00   | 00   |
                new Object[] { "UTF-32LE", 0xff, 0xfe, 0, 0 }
            };        
    
    protected static final Charset UTF8 = Charset.forName("UTF-8");
    
    /**
     * Reads until read returns -1, then closes the input, so callers must not reuse the stream.
     * The whole content is held in memory.
     */
    public static byte[] bufferReadStream(InputStream input) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        int l;
        while((l = input.read(buf)) >= 0) {
            baos.write(buf, 0, l);
        }
        input.close();
        return baos.toByteArray();      
    }
    
    public static byte[] readFile(File file) throws IOException {
        return bufferReadStream(new FileInputStream(file));
    }

    /**
     * Replaces any existing content of the file.
     */
    public static void writeFile(File outputFile, byte[] outputData) throws IOException {
        FileOutputStream ostream = new FileOutputStream(outputFile);
        ostream.write(outputData);
        ostream.flush();
        ostream.close();
    }
    
    public static byte[] unGZIPfile(File file) throws IOException {
        return (IOUtils.bufferReadStream(new GZIPInputStream(new FileInputStream(file))));
    }
    
    /**
     * The strings are written back to back in UTF-8 with no separators. Any line breaks must
     * already be in the strings.
     */
    public static File writeStringsToFile(File targetFile, Collection<String> strings) throws Exception {
        FileOutputStream fos = new FileOutputStream(targetFile);
        for (String content : strings) {
            fos.write(content.getBytes(UTF8));
        }
        fos.flush();
        fos.close();
        return targetFile;
    }
    
    /**
     * Entry names use only the file name, so equal names from different directories get a " - n"
     * suffix. The counter is shared by all names: x/a, y/a, x/b, y/b become a, "a - 1", b, "b -
     * 2".
     */
    public static File zipFiles(File targetFile, Collection<File> sourceFiles) throws Exception {
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(targetFile));
        HashSet<String> entryNames = new HashSet<String>();
        int entryCounter = 1;
        try {
            for (File sourceFile : sourceFiles) {
                String entryName = sourceFile.getName();
                if (entryNames.contains(entryName)) {
                    entryName += " - " + Integer.toString(entryCounter);
                    entryCounter++;
                }
                entryNames.add(entryName);
                zos.putNextEntry(new ZipEntry(entryName));
                zos.write(IOUtils.readFile(sourceFile));
                zos.closeEntry();
            }
            zos.flush();
        } finally {
            zos.close();
        }
        return targetFile;
    }
    
    /**
     * Lets OffsetStream change its read behaviour by swapping which object handles read.
     */
    private interface ExecutableMethod<RETURN, THROW extends Throwable> {
        RETURN call() throws THROW;
    }
    
    // Replays the bytes already read ahead, then continues with the wrapped stream
    private static final class OffsetStream extends InputStream {
        private final int[] offBytes;
        private final int realLength;
        private final InputStream wrappedStream;
        private int position;
        
        private final ExecutableMethod<Integer, IOException> offRead;
        private final ExecutableMethod<Integer, IOException> wrapRead;
        private ExecutableMethod<Integer, IOException> readMethod;
        
        /**
         * OffBytes holds bytes already taken from WrappedStream. RealLength is how many of them
         * are replayed before reads go to the wrapped stream.
         */
        public OffsetStream(int[] OffBytes, int RealLength, InputStream WrappedStream) {
            offRead = new ExecutableMethod<Integer, IOException>() {
                @Override
                public Integer call() throws IOException {
                    int val = offBytes[position++];
                    // After the last replayed byte, every later read goes straight to the wrapped
                    // stream.
                    if (position >= realLength)
                        readMethod = wrapRead;
                    
                    return val;
                }
            };            
            wrapRead = new ExecutableMethod<Integer, IOException>() {
                @Override
                public Integer call() throws IOException {
                    return wrappedStream.read();
                }
            };
            offBytes = OffBytes;
            wrappedStream = WrappedStream;
            realLength = RealLength;
            position = 0;
            readMethod = offRead;
        }
        
        @Override
        public int read() throws IOException {
            return readMethod.call();
        }
    }
    
    /**
     * If the BOM for the encoding is present, it is consumed and the same stream is returned.
     * Otherwise a stream is returned that yields the consumed bytes first. The name must match a
     * BOMS row exactly, so "UTF-8" is accepted but not "utf-8". Any other name throws.
     */
    public static InputStream skipBOM(InputStream input, String encoding) throws IOException {
        Object[] matchingBOM = null;
        for (Object bom : BOMS) {
            if (((Object[]) bom)[0].equals(encoding)) {
                matchingBOM = (Object[]) bom;
                break;
            }
        }
        if (matchingBOM == null)
            throw new IOException("Unsupported encoding");
        
        int[] hit = new int[MAX_OFF_LEN];
        // Reads one byte per BOM position and stops at the first mismatch. The mismatching byte is
        // kept too, so i bytes are replayed. For UTF-8 with input EF 41, hit is {EF, 41} and i is
        // 2.
        for (int i = 1; i < matchingBOM.length; i++) {
            hit[i - 1] = input.read();
            // The BOMS rows hold boxed Integers, so equals compares values.
            if (!matchingBOM[i].equals(hit[i - 1]))
                return new OffsetStream(hit, i, input);
        }
        
        // Full match: the BOM bytes are dropped.
        return input;
    }    
        
    public static InputStream skipBOM(InputStream input) throws IOException {
        return skipBOM(input, DEFAULT_ENCODING);
    }
    
    /**
     * Synchronized on IOUtils, so calls through this method never interleave their writes.
     * FileWriter encodes with the platform default charset. Failures are logged and reported as
     * false.
     */
    public static synchronized boolean writeText(File file, ArrayList<String> fileContent, boolean append) {
        FileWriter fw = null;
        try {
            fw = new FileWriter(file, append);
            for (String line : fileContent) {
                fw.write(line);
            }
            return true;
        } catch (IOException e) {
            ServiceLog.e(e);
        } finally {
            // Flush and close run on both the success and error paths. A close failure is only
            // logged and does not change a true result.
            if (fw != null) {
                try {
                    fw.flush();
                    fw.close();
                } catch (IOException e) {
                    ServiceLog.e(e);
                }
            }
        }
        return false;
    }
    
    public static boolean writeText(File file, ArrayList<String> fileContent) {
        return writeText(file, fileContent, false);
    }

    public static boolean writeText(File file, String fileContent, boolean append) {
        return writeText(file, new ArrayList<String>(Arrays.asList(new String[] { fileContent })), append);
    }
    
    public static boolean writeText(File file, String fileContent) {
        return writeText(file, fileContent, false);
    }

    /**
     * Always closes the given stream, so the caller cannot write to it afterwards. getBytes() uses
     * the platform default charset.
     */
    public static boolean writeText(OutputStream os, String fileContent) {
        try {
            os.write(fileContent.getBytes());
            return true;
        } catch (IOException e) {
            ServiceLog.e(e);
        } finally {
            if (os != null) {
                try {
                    os.flush();
                    os.close();
                } catch (IOException e) {
                    ServiceLog.e(e);
                }
            }
        }
        return false;
    }

    /**
     * Returns null on a read error instead of throwing. The stream is closed by bufferReadStream.
     */
    public static String readText(InputStream is) {
        try {
            return new String(bufferReadStream(is));
        } catch (IOException e) {
            ServiceLog.e(e);
        }
        return null;
    }

    /**
     * Returns null if the file cannot be opened.
     */
    public static String readText(File file) {
        try {
            return readText(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            ServiceLog.e(e);
        }
        return null;
    }

    /**
     * Overwrites target rather than appending to it.
     */
    public static File copy(File source, File target) throws IOException {
        try (FileInputStream fis = new FileInputStream(source);
             FileOutputStream fos = new FileOutputStream(target, false)) {
            int read;
            byte[] buf = new byte[512];
            while ((read = fis.read(buf)) > 0) {
                fos.write(buf, 0, read);
            }
            fos.flush();
        }
        return target;
    }

}
