/*
 * Plain holder for one lobby game's ids, package, module and save paths, versions and state, with
 * empty or zero defaults.
 */
package com.belbevo.gamezone2.info;

/**
 * One game of the lobby.
 */
public class GameItem
{
	public String GameID = "";
	public String NewGameID = "";
	public String PackageName = "";
	public String TCLAppid = "";
	public String ModulePath = "";
	public String SavePath = "";
	public boolean IsServerVaild = false;
	public int State = 0;
	public int LastVerCode = 0;
	public int ModuleVer = 0;
}
