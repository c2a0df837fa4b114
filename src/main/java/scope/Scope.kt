/*
 * Marker interfaces for scope settings and state; neither declares members.
 */
package scope

interface ScopeSettings

interface ScopeState
