/*
 * Bundles the folders, packs and featured packs from one pack listing with a success flag. Each
 * getter substitutes a new empty list for null, so callers can iterate without null checks, but
 * anything added to that substitute list is not kept.
 */
package jp.norvemex.mobileid.installer.pack.model;

import java.util.ArrayList;

public class PackResults {
	
	ArrayList<Folder> folders;
	ArrayList<ServicePack> packs;
	ArrayList<ServicePack> featuredPacks;
	boolean success;
	
	public PackResults(ArrayList<Folder> folders, ArrayList<ServicePack> packs, ArrayList<ServicePack> featuredPacks, boolean success){
		this.folders = folders;
		this.packs = packs;
		this.featuredPacks = featuredPacks;
		this.success = success;
	}
	
	public ArrayList<ServicePack> getFeaturedPacks() {
		return featuredPacks == null ? new ArrayList<ServicePack>() : featuredPacks;
	}
	
	public ArrayList<Folder> getFolders() {
		return folders == null ? new ArrayList<Folder>() : folders;
	}
	
	public ArrayList<ServicePack> getPacks() {
		return packs == null ? new ArrayList<ServicePack>() : packs;
	}
	
	public boolean isSuccess(){
		return success;
	}
}
