/*
 * Stand-in for the drive mapping of the RDP engine, which is not part of this program: it maps local
 * folders to the server's drives. The engine stand-in maps none.
 */
package hob.rdp.clipboard;

interface PathMapper {

  /** The mapped entry of a server path, null when it is not on a mapped drive. */
  ClipEntry lookup (String path, boolean create);
}
