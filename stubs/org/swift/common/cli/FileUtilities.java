// Stand-in for the command-line framework this client extends: written from the project's own calls.
package org.swift.common.cli;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * File names and writing results to files.
 */
public class FileUtilities {
    public static String getNameNoPath(String path) {
        return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** Writes bytes as they are; the encodings apply to text only and are not used. */
    public static void writeToFile(byte[] data, File file, String encoding, String defaultEncoding) throws CliClient.ClientException {
        try {
            FileUtils.writeByteArrayToFile(file, data);
        } catch (IOException exception) {
            throw new CliClient.ClientException("Unable to write file " + file.getAbsolutePath() + ". " + exception);
        }
    }

    /** Writes text in the encoding (UTF-8 when blank), replacing the file or appending to it. */
    public static void writeToFile(String data, File file, String encoding, boolean append) throws CliClient.ClientException {
        try {
            Charset charset = StringUtils.isBlank(encoding) ? StandardCharsets.UTF_8 : Charset.forName(encoding);
            FileUtils.writeStringToFile(file, data, charset, append);
        } catch (IOException | IllegalArgumentException exception) {
            throw new CliClient.ClientException("Unable to write file " + file.getAbsolutePath() + ". " + exception);
        }
    }
}
