/*
 * Optional LAN extension of a CT-API library: the TCP parameters and the
 * keep-alive timeouts of a LAN card terminal, stored per port number (pn).
 * The JNI library looks these functions up by name; a CT-API library
 * without them has no LAN terminals.
 */
#ifndef ctapi_tcp_h_
#define ctapi_tcp_h_ 1

#include <stdint.h>

/* Answer of CT_getTcp and CT_getTcpTime when nothing was set for the pn. */
#define ERR_TCP_NOT_SET (-66)

/* TCP parameters of one LAN terminal, as held by TCP_Parameter. */
typedef struct {
	char ip_address[16];
	int tcp_port;
	char user_name[21];
	char password[21];
	int encrypted;
} CT_TCP_PARAMETER;

/* Keep-alive timeouts of one LAN terminal, as held by TCP_Timeout. */
typedef struct {
	int keepalive_timeout;
	int keepalive_connection_timeout;
	char keepalive_program[256];
} CT_TCP_TIMEOUT;

typedef int CT_setTcp_t(uint16_t pn, const CT_TCP_PARAMETER *parameter);
typedef int CT_getTcp_t(uint16_t pn, CT_TCP_PARAMETER *parameter);
typedef int CT_setTcpTime_t(uint16_t pn, const CT_TCP_TIMEOUT *timeout);
typedef int CT_getTcpTime_t(uint16_t pn, CT_TCP_TIMEOUT *timeout);

CT_setTcp_t CT_setTcp;
CT_getTcp_t CT_getTcp;
CT_setTcpTime_t CT_setTcpTime;
CT_getTcpTime_t CT_getTcpTime;

#endif
