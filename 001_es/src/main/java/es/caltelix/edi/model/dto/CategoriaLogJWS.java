package es.caltelix.edi.model.dto;

/**
 * Constants are grouped by the comments below: trace errors, timings (temps) and a plain log
 * entry. The _LITE entries are separate constants, so code that switches on a category must list
 * them on their own.
 */
public enum CategoriaLogJWS {
	/*
	 * Errores
	 */
	TRACE_CONNECTION_PROBLEM, TRACE_CONNECTION_PROBLEM_LITE, TRACE_ERROR_500, TRACE_ERROR_500_LITE,
	TRACE_BOOTSTRAP_PROBLEM,
	/*
	 * Temps
	 */
	TEMPS_LOAD, TEMPS_LOAD_EDITOR, TEMPS_LOAD_EDITOR_LITE, TEMPS_BOOTSTRAP,
	/*
	 * Otros
	 */
	LOG

}
