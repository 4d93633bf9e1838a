/*
 * Constants of the file field mapping; the validators implement it and need none of them yet.
 */
package kd.sdk.hr.hpfs.common.constants;

/**
 * 文件映射管理常量
 */
public interface FileMapManagerConstants {
}
