package com.drarotro.easycapture.core.model.output.ftp;

/** SFTP (port 22 when none); the server's host key must be in the host's saved known_hosts file. */
public class SFTPOption extends AFTPOption {
}
