package cn.net.dorrifen.transport.security.compress;

import cn.net.dorrifen.exception.SinoImageException;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * 文件解压缩接口<br>
 * 提供文件的压缩解压缩操作接口
 */
public interface ICompressService {

    /**
     * 文件压缩<br>
     * 将某个文件下所有的文件归成一压缩包
     *
     * @param path    源文件路径或目录路径
     * @param zipPath 压缩包输出路径
     */
    public void compress(String path, String zipPath) throws SinoImageException;

    /**
     * 文件压缩<br>
     * 将给定文件集合压缩生成一新文件
     *
     * @param files   压缩文件集
     * @param zipPath 压缩新文件
     */
    public void compress(Set<File> files, String zipPath) throws SinoImageException;

    /**
     * 文件压缩<br>
     * 将指定文件列表整理压缩
     *
     * @param paths   文件列表
     * @param zipPath 压缩后的路径
     */
    public void compress(List<String> paths, String zipPath) throws SinoImageException;

    /**
     * 压缩文件解压<br>
     *
     * @param oldPath 压缩文件路径
     * @param path    解压缩后文件存放路径
     * @return 返回解压缩的文件路径列表
     */
    public List<String> uncompress(String oldPath, String path) throws SinoImageException;

    /**
     * 从压缩文件中提取指定文件
     *
     * @param zipFilePath 压缩文件路径
     * @param fileName    要提取的文件名
     * @param destPath    提取后文件存放目录
     * @return 提取出的文件
     */
    public File unzipFile(String zipFilePath, String fileName, String destPath);
}
