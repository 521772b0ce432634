// Stand-in for the host program's programme field types; no registry serves the host.
package devplugin;

public enum ProgramFieldType {
    DESCRIPTION_TYPE, END_TIME_TYPE, PICTURE_TYPE
}
