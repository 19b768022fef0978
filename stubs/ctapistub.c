/*
 * Stand-in for a card terminal and its vendor's CT-API library, which
 * cannot be had here. It simulates terminals by ctn, each with one card
 * slot (ICC1), and answers the CT-BCS and ISO 7816 commands that the
 * programs send, computed from the command and the card file.
 *
 * The card is a text file named by the environment variable
 * CTAPI_STUB_CARD: the first line its ATR in hex, the rest its data file
 * in hex. No variable or no such file: no card. The file is read at each
 * REQUEST ICC. The display is standard error ("display: TEXT").
 */
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <ctapi.h>

#include "ctapi_tcp.h"

#define MAX_TERMINALS 8
#define MAX_ATR 33
#define MAX_DATA 4096
#define MAX_ANSWER (256 + 2)
#define LAN_PORTS 64	/* pn high bytes 0x40..0x7F */

static struct terminal {
	int open;
	uint16_t ctn;
	int active;	/* card activated by REQUEST ICC */
	int selected;	/* a file selected on the card */
	size_t atrLength, dataLength;
	uint8_t atr[MAX_ATR], data[MAX_DATA];
} terminals[MAX_TERMINALS];

/* LAN settings by pn high byte */
static struct lanPort {
	int tcpSet, timeoutSet;
	CT_TCP_PARAMETER parameter;
	CT_TCP_TIMEOUT timeout;
} lanPorts[LAN_PORTS];

/* Returns the open terminal ctn, or NULL. */
static struct terminal *findTerminal(uint16_t ctn)
{
	for (int i = 0; i < MAX_TERMINALS; i++) {
		if (terminals[i].open && terminals[i].ctn == ctn) {
			return &terminals[i];
		}
	}
	return NULL;
}

/* Returns the LAN settings of pn, or NULL if pn is no LAN port number. */
static struct lanPort *findLanPort(uint16_t pn)
{
	int high = pn >> 8;
	return (high >= 0x40 && high <= 0x7F) ? &lanPorts[high - 0x40] : NULL;
}

/* Reads hex digit pairs up to the end of the line (or file) into to; returns the byte count. */
static size_t readHex(FILE *file, uint8_t *to, size_t size, int toEndOfFile)
{
	size_t count = 0;
	int c, digits = 0, value = 0;

	while ((c = getc(file)) != EOF && (toEndOfFile || c != '\n')) {
		if (!isxdigit(c)) {
			continue;
		}
		value = value * 16 + (isdigit(c) ? c - '0' : tolower(c) - 'a' + 10);
		if (++digits == 2) {
			if (count < size) {
				to[count++] = (uint8_t)value;
			}
			digits = value = 0;
		}
	}
	return count;
}

/* Reads the card file into the terminal; false if there is no card. */
static int readCard(struct terminal *t)
{
	const char *name = getenv("CTAPI_STUB_CARD");
	FILE *file = (name != NULL) ? fopen(name, "r") : NULL;

	if (file == NULL) {
		return 0;
	}
	t->atrLength = readHex(file, t->atr, MAX_ATR, 0);
	t->dataLength = readHex(file, t->data, MAX_DATA, 1);
	fclose(file);
	return 1;
}

/* Appends the status word to the answer. */
static void status(uint8_t *answer, size_t *n, uint8_t sw1, uint8_t sw2)
{
	answer[(*n)++] = sw1;
	answer[(*n)++] = sw2;
}

/* REQUEST ICC 1: reads the card file and activates the card. */
static void requestIcc(struct terminal *t, const uint8_t *cmd, uint8_t *answer, size_t *n)
{
	if (!readCard(t)) {
		t->active = t->selected = 0;
		status(answer, n, 0x62, 0x00);
		return;
	}
	if ((cmd[3] & 0x0F) != 0) {	/* P2 asks for the ATR */
		memcpy(answer, t->atr, t->atrLength);
		*n = t->atrLength;
	}
	if (t->active) {
		status(answer, n, 0x62, 0x01);
	}
	else {
		int asynchronous = t->atrLength > 0 && (t->atr[0] == 0x3B || t->atr[0] == 0x3F);
		status(answer, n, 0x90, asynchronous ? 0x01 : 0x00);
	}
	t->active = 1;
}

/* A CT-BCS command to the terminal itself. */
static void terminalCommand(struct terminal *t, const uint8_t *cmd, uint16_t lc,
	uint8_t *answer, size_t *n)
{
	if (cmd[0] != 0x20) {
		status(answer, n, 0x6E, 0x00);
		return;
	}
	switch (cmd[1]) {
	case 0x11:	/* RESET CT */
	case 0x15:	/* EJECT ICC */
		t->active = t->selected = 0;
		status(answer, n, 0x90, 0x00);
		break;
	case 0x12:	/* REQUEST ICC */
		if (cmd[2] == 0x01) {
			requestIcc(t, cmd, answer, n);
		}
		else {
			status(answer, n, 0x6A, 0x00);
		}
		break;
	case 0x17:	/* OUTPUT */
		if (cmd[2] != 0x40) {
			status(answer, n, 0x6A, 0x00);
			break;
		}
		/* the data after Lc are tag, length, value elements; 0x50 is the text */
		for (size_t i = 5; i + 1 < lc; i += 2 + cmd[i + 1]) {
			if (cmd[i] == 0x50) {
				fprintf(stderr, "display: %.*s\n", (int)cmd[i + 1], (const char *)&cmd[i + 2]);
			}
		}
		status(answer, n, 0x90, 0x00);
		break;
	default:
		status(answer, n, 0x6D, 0x00);
	}
}

/* An ISO 7816 command to the active card. */
static void cardCommand(struct terminal *t, const uint8_t *cmd, uint16_t lc,
	uint8_t *answer, size_t *n)
{
	size_t offset = (size_t)cmd[2] << 8 | cmd[3];
	size_t le = (lc > 4 && cmd[4] != 0) ? cmd[4] : 256;

	switch (cmd[1]) {
	case 0xA4:	/* SELECT FILE */
		t->selected = 1;
		status(answer, n, 0x90, 0x00);
		break;
	case 0xB0:	/* READ BINARY */
		if (!t->selected) {
			status(answer, n, 0x69, 0x86);
		}
		else if (offset >= t->dataLength) {
			status(answer, n, 0x6B, 0x00);
		}
		else {
			*n = (t->dataLength - offset < le) ? t->dataLength - offset : le;
			memcpy(answer, &t->data[offset], *n);
			if (*n < le) {
				status(answer, n, 0x62, 0x82);
			}
			else {
				status(answer, n, 0x90, 0x00);
			}
		}
		break;
	default:
		status(answer, n, 0x6D, 0x00);
	}
}

int8_t CT_init(uint16_t ctn, uint16_t pn)
{
	struct lanPort *lan = findLanPort(pn);

	if (findTerminal(ctn) != NULL) {
		return ERR_INVALID;
	}
	if (lan != NULL && !lan->tcpSet) {
		return ERR_TRANS;
	}
	for (int i = 0; i < MAX_TERMINALS; i++) {
		if (!terminals[i].open) {
			memset(&terminals[i], 0, sizeof terminals[i]);
			terminals[i].open = 1;
			terminals[i].ctn = ctn;
			return OK;
		}
	}
	return ERR_MEMORY;
}

int8_t CT_data(uint16_t ctn, uint8_t *dad, uint8_t *sad, uint16_t lc, uint8_t *cmd,
	uint16_t *lr, uint8_t *rsp)
{
	struct terminal *t = findTerminal(ctn);
	uint8_t answer[MAX_ANSWER];
	size_t n = 0;

	if (t == NULL || lc < 4) {
		return ERR_INVALID;
	}
	if (*dad == CT) {
		terminalCommand(t, cmd, lc, answer, &n);
	}
	else if (*dad == ICC1) {
		if (!t->active) {
			return ERR_CT;
		}
		cardCommand(t, cmd, lc, answer, &n);
	}
	else {
		return ERR_INVALID;
	}

	/* the unit that answered becomes the source, the host the destination */
	uint8_t unit = *dad;
	*dad = *sad;
	*sad = unit;
	if (n > *lr) {
		n = *lr;
	}
	memcpy(rsp, answer, n);
	*lr = (uint16_t)n;
	return OK;
}

int8_t CT_close(uint16_t ctn)
{
	struct terminal *t = findTerminal(ctn);

	if (t == NULL) {
		return ERR_INVALID;
	}
	t->open = 0;
	return OK;
}

int CT_setTcp(uint16_t pn, const CT_TCP_PARAMETER *parameter)
{
	struct lanPort *lan = findLanPort(pn);

	if (lan == NULL) {
		return ERR_INVALID;
	}
	lan->parameter = *parameter;
	lan->tcpSet = 1;
	return OK;
}

int CT_getTcp(uint16_t pn, CT_TCP_PARAMETER *parameter)
{
	struct lanPort *lan = findLanPort(pn);

	if (lan == NULL) {
		return ERR_INVALID;
	}
	if (!lan->tcpSet) {
		return ERR_TCP_NOT_SET;
	}
	*parameter = lan->parameter;
	return OK;
}

int CT_setTcpTime(uint16_t pn, const CT_TCP_TIMEOUT *timeout)
{
	struct lanPort *lan = findLanPort(pn);

	if (lan == NULL) {
		return ERR_INVALID;
	}
	lan->timeout = *timeout;
	lan->timeoutSet = 1;
	return OK;
}

int CT_getTcpTime(uint16_t pn, CT_TCP_TIMEOUT *timeout)
{
	struct lanPort *lan = findLanPort(pn);

	if (lan == NULL) {
		return ERR_INVALID;
	}
	if (!lan->timeoutSet) {
		return ERR_TCP_NOT_SET;
	}
	*timeout = lan->timeout;
	return OK;
}
