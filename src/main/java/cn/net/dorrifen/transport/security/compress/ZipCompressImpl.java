/*
 * Packs files and directory trees into zip archives and extracts them again with java.util.zip.
 * The three compress overloads open one ZipOutputStream on the target path and pass each source to
 * the recursive zip helper; they differ only in the entry name each source starts with. uncompress
 * writes each entry under a target directory and returns the written paths, while unzipFile pulls
 * out one named entry through the unzip helper. Both extraction paths run an entry's resolved
 * destination through isInside before writing it. Copying on both sides goes one byte at a time
 * through the streams.
 */
package cn.net.dorrifen.transport.security.compress;

import cn.net.dorrifen.exception.SinoImageException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * zip文件压缩<br>
 * 以Zip文件方式压缩已压缩文件及解压
 */
public class ZipCompressImpl implements ICompressService {

    private static final Logger _log = LoggerFactory.getLogger(ZipCompressImpl.class);

    /*
     * zip文件压缩类<br> 
     * 1、压缩文件，以zip后缀的压缩包三种形式压缩 将某个文件夹下的所有文件打包成一个zip文件<br>
     * 将一个文件夹下的文件归到一个zip包 将给定的文件压缩到一个zip包<br>
     * 2、解压文件 传入zip包和解压地址，得到一个文件夹<br>
     */
    static final int BUFFER = 2048;

    /**
     * 单个文件或文件夹压缩方法
     *
     * @param path    传入一个文件夹路径或文件路径
     * @param zipPath 将文件夹或文件打成zip包的路径
     */
    @Override
    public void compress(String path, String zipPath) throws SinoImageException {
        // Elapsed time is logged in whole seconds by integer division, so 1999 ms logs as 1.
        long begin = System.currentTimeMillis();
        try {
            File file = new File(path);
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
            // An empty base name stores a directory's children at the archive root without the
            // directory's own name: for /tmp/a holding b.txt the only entry is "b.txt".
            zip(file, "", out);
            out.close();
            long end = System.currentTimeMillis();
            _log.debug("压缩耗时{}s", ((end - begin) / 1000));
        } catch (IOException e) {
            throw new SinoImageException("SINO-20119", e);
        }
    }

    /**
     * 传入一个文件列表，将文件或文件夹列表压缩成一个压缩包
     *
     * @param files   给定的文件列表
     * @param zipath 压缩后的压缩包存放位置
     */
    @Override
    public void compress(Set<File> files, String zipath) throws SinoImageException {
        long begin = System.currentTimeMillis();
        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipath));
            // All sources share one output stream and each starts with an empty base, so their
            // contents land side by side at the root; two files with the same relative name make
            // ZipOutputStream reject the second with a ZipException, which surfaces as SINO-20119.
            for (File file : files) {
                zip(file, "", out);
            }
            out.close();
            long end = System.currentTimeMillis();
            _log.debug("压缩耗时{}s", ((end - begin) / 1000));
        } catch (IOException e) {
            throw new SinoImageException("SINO-20119", e);
        }

    }

    /**
     * 传入目录文件列表，将文件或目录整理成一个压缩包
     *
     * @param paths 传入一个文件夹里面的所有文件列表，或一个文件夹列表
     * @param zipath 把文件夹的所有文件或文件夹列表压缩成一个压缩包存放到此指定位置
     */
    @Override
    public void compress(List<String> paths, String zipath) throws SinoImageException {
        long begin = System.currentTimeMillis();
        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipath));
            for (String path : paths) {
                File file = new File(path);
                // Starting from the file's own name keeps each top-level directory as a folder in
                // the archive: /tmp/a holding b.txt yields entries "a/" and "a/b.txt".
                zip(file, file.getName(), out);
            }
            out.close();
            long end = System.currentTimeMillis();
            _log.debug("压缩耗时{}s", ((end - begin) / 1000));
        } catch (IOException e) {
            throw new SinoImageException("SINO-20119", e);
        }
    }

    /**
     * 将给定的压缩文件解压到指定文件中
     *
     * @param zipath 需要打开的压缩文件，不包括子文件夹
     * @param path   指定要将文件解压的路径
     */
    @Override
    public List<String> uncompress(String zipath, String path) throws SinoImageException {
        long begin = System.currentTimeMillis();
        BufferedInputStream bis;
        FileOutputStream fos;
        File file = null;
        List<String> pathList = new ArrayList<String>();
        try {
            ZipFile zipFile = new ZipFile(zipath);
            File baseDir = new File(path + File.separator);
            Enumeration emu = zipFile.entries();
            while (emu.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) emu.nextElement();
                String entryName = entry.getName();
                // The check runs before anything is created for the entry; the first entry whose
                // canonical destination falls outside the base directory stops the whole
                // extraction, and entries already written stay on disk.
                if (!isInside(baseDir, new File(path + File.separator + entryName))) {
                    zipFile.close();
                    throw new IOException("压缩包条目超出解压目录：" + entryName);
                }
                // Names ending in a slash or backslash are directory entries: they are only
                // created and are not added to the returned list.
                if (entryName.endsWith("\\") || entryName.endsWith("/")) {
                    new File(path + File.separator + entryName).mkdirs();
                    continue;
                }
                bis = new BufferedInputStream(zipFile.getInputStream(entry));
                file = new File(path + File.separator + entryName);

                //记录解压后产生的文件全路径
                pathList.add(path + File.separator + entryName);
                File parent = file.getParentFile();
                // Parents are created on demand because an archive need not list directory entries
                // before the files inside them.
                if (parent != null && (!parent.exists())) {
                    parent.mkdirs();
                }
                fos = new FileOutputStream(file);

                int data;
                while ((data = bis.read()) != -1) {
                    fos.write(data);
                }
                fos.flush();
                fos.close();
                bis.close();
            }
            zipFile.close();
            long end = System.currentTimeMillis();
            _log.debug("解压缩耗时{}s", ((end - begin) / 1000));
        } catch (IOException e) {
            throw new SinoImageException("SINO-20120", e);
        }
        return pathList;
    }

    /**
     * zip文件压缩<br>
     *
     * @param file 压缩文件路径
     * @param base 压缩文件基类名  以basename方式存储文件到zip压缩包，文件夹永远存储为多级文件夹，如/difdfd/filename模式。
     * @param out  压缩数据输出流
     * @throws IOException
     */
    private void zip(File file, String base, ZipOutputStream out) throws IOException {
        if (file.isDirectory()) {
            File[] fl = file.listFiles();
            // Only a non-empty base gets a trailing slash and its own directory entry, so the top
            // level of a call with an empty base adds no folder entry.
            base = base.length() == 0 ? "" : base + "/";
            if (base.length() > 0) out.putNextEntry(new ZipEntry(base));
            for (int i = 0; i < fl.length; i++) {
                // Each child's name is appended to the parent's base, building nested names such
                // as "a/sub/c.txt".
                zip(fl[i], base + fl[i].getName(), out);
            }
        } else {
            // For a plain file the accumulated base string is the full entry name.
            out.putNextEntry(new ZipEntry(base));
            FileInputStream in = new FileInputStream(file);
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
        }
    }

    /**
     * Extracts the entry whose name equals fileName exactly into destPath and returns the written
     * file. Every entry is scanned, so when the name occurs more than once each match is written
     * in turn to the same file and the last one wins. Any exception, including the not-found case
     * raised below, is caught and rethrown as a SinoImageException carrying the original message.
     */
    @Override
    @SuppressWarnings("unchecked")
    public File unzipFile(String zipFilePath, String fileName, String destPath) {
        try {

            ZipFile zipFile = new ZipFile(zipFilePath);
            File destFile = null;
            Enumeration<ZipEntry> enu = (Enumeration<ZipEntry>) zipFile.entries();
            while (enu.hasMoreElements()) {
                ZipEntry zipElement = enu.nextElement();
                InputStream read = zipFile.getInputStream(zipElement);
                String tFileName = zipElement.getName();
                if (tFileName != null && tFileName.equals(fileName)) {
                    if (!isInside(new File(destPath + File.separator),
                            new File(destPath + File.separator + fileName))) {
                        read.close();
                        zipFile.close();
                        throw new IOException("压缩包条目超出解压目录：" + fileName);
                    }
                    destFile = this.unzip(zipElement, read, destPath + File.separator + fileName);
                }
            }
            zipFile.close();
            if (destFile == null) {
                throw new SinoImageException("", "所要提取的文件不存在。");
            }
            return destFile;

        } catch (Exception e) {
            throw new SinoImageException("", "提取文件失败，失败原因【" + e.getMessage() + "】", e);
        }

    }

    /**
     * Compares canonical paths so that ".." segments and symbolic links are resolved first; the
     * trailing separator keeps a sibling such as /data/outside from passing as inside /data/out.
     */
    private static boolean isInside(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Creates missing parent directories and the file if absent, while an existing file is
     * truncated by FileOutputStream. The entry stream is closed here once copied, so the caller
     * must not read from it again.
     */
    private File unzip(ZipEntry zipElement, InputStream read, String destFilePath) throws IOException {

        File destFile = new File(destFilePath);
        BufferedOutputStream write = null;
        if (!destFile.exists()) {
            File pFile = new File(destFile.getParent());
            if (!pFile.exists()) {
                pFile.mkdirs();
            }
            destFile.createNewFile();
        }
        write = new BufferedOutputStream(new FileOutputStream(destFile));
        int cha = 0;
        while ((cha = read.read()) != -1) {
            write.write(cha);
        }
        write.flush();
        write.close();
        read.close();
        return destFile;
    }

    /**
     * Runs a single-entry extraction from the command line and prints a marker when it returns.
     */
    public static void main(String[] args) {
        String zipFile = "D:\\未识别.zip";
        String upzipPath = "D:\\re";
        ZipCompressImpl zip = new ZipCompressImpl();
        zip.unzipFile(zipFile, "sd.xml", upzipPath);
        System.out.println("end");

    }

}
