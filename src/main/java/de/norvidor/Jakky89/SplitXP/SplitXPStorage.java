package de.norvidor.Jakky89.SplitXP;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Persists plugin maps with Java serialization into two files under the SplitXP data folder; the
 * paths are fixed once when the class loads.
 */
public class SplitXPStorage {
	
	private static final String dataFolderPath = SplitXP.getSxpDataFolder() + File.separator;
	private static final File pdmsFile = new File(dataFolderPath + "dmstates.map");
	private static final File edFile = new File(dataFolderPath + "edvalues.map");
	
	public static void saveObject(Object object, File file) throws Exception {
		
		// Creates or truncates the file before writing, so a failed write can leave it empty or
		// partial. Both streams are closed even when writing fails.
		try (FileOutputStream fileOut = new FileOutputStream(file); ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
			out.writeObject(object);
			out.flush();
		}
		
	}
	
	public static Object loadObject(File file) throws Exception {
		
		// Both streams are closed even when the file is corrupt, truncated or names a missing class
		try (FileInputStream fileIn = new FileInputStream(file); ObjectInputStream in = new ObjectInputStream(fileIn)) {
			return in.readObject();
		}
		
	}
	
	@SuppressWarnings("unchecked")
	public static HashMap<UUID, HashMap<String, Double>> loadEntityDamages() throws Exception {
		
		HashMap<UUID, HashMap<String, Double>> tmpResult = null;
		
		if(edFile != null && edFile.exists() && edFile.isFile() && edFile.canRead())
		{
			// Unchecked cast: a file holding another map type loads without error and fails only
			// when its entries are used.
			tmpResult = (HashMap<UUID, HashMap<String, Double>>) loadObject(edFile);
		}
		
		// Null means the file is absent or unreadable, not that the map is empty.
		return tmpResult;
		
	}
	
	public static Boolean saveEntityDamages(HashMap<UUID, HashMap<String, Double>> entityDamages) throws Exception {
		
		// Write only if the file can be created in its folder or is an existing writable file
		if(entityDamages != null && edFile != null && ((!edFile.exists() && edFile.getParentFile().canWrite()) || (edFile.isFile() && edFile.canWrite())))
		{
			saveObject(entityDamages, edFile);
			
			return true;
		}
		
		return false;
	}
	
	@SuppressWarnings("unchecked")
	public static Map<String, Boolean> loadPlayerDamageMessageStates() throws Exception {
		
		Map<String, Boolean> tmpResult = null;
		
		if(pdmsFile != null && pdmsFile.exists() && pdmsFile.isFile() && pdmsFile.canRead())
		{
			tmpResult = (Map<String, Boolean>) loadObject(pdmsFile);
		}
		
		return tmpResult;
		
	}
	
	/**
	 * Returns false without writing when the map is null or the file cannot be written.
	 */
	public static boolean savePlayerDamageMessageStates(Map<String, Boolean> damageMessageStatesMap) throws Exception {
		
		if(damageMessageStatesMap != null && pdmsFile != null && ((!pdmsFile.exists() && pdmsFile.getParentFile().canWrite()) || (pdmsFile.isFile() && pdmsFile.canWrite())))
		{
			saveObject(damageMessageStatesMap, pdmsFile);
			
			return true;
		}
		
		return false;
	}
	
}
