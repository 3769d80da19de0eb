/*
 * Stand-in for an entry of the RDP engine's drive mapping (see PathMapper), which is not part of this
 * program.
 */
package hob.rdp.clipboard;

class ClipEntry {
}
