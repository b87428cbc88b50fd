package xyz.selnevan.bungeereporter.utils;

public enum PERMISSIONS {
	
	ADMINPERM("bungeereporter.admin"),
	NOTIFYPERM("bungeereporter.notify");
	
	String permission;
	
	PERMISSIONS(String permission) {
		this.permission = permission;
	}
	
	/**
	 * The permission node, e.g. "bungeereporter.admin" for ADMINPERM.
	 */
	public String getPermission() {
		return permission;
	}
	
}
